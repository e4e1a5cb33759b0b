package com.midarel.riekdrop.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/** Plus Jakarta Sans from the bundled static TTFs, one file per weight. */
val Jakarta = FontFamily(
    Font("fonts/jakarta_regular.ttf", FontWeight.Normal),
    Font("fonts/jakarta_medium.ttf", FontWeight.Medium),
    Font("fonts/jakarta_semibold.ttf", FontWeight.SemiBold),
    Font("fonts/jakarta_bold.ttf", FontWeight.Bold),
    Font("fonts/jakarta_extrabold.ttf", FontWeight.ExtraBold),
)
