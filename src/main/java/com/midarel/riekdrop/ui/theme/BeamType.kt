/*
 * Defines the text styles as constant TextStyle values in the Jakarta family, pairing each role
 * with a weight, size, line height and, for most roles, tracking. The weights used are Medium,
 * Bold and ExtraBold, and Jakarta maps each of them to its own bundled file.
 */
package com.midarel.riekdrop.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The type scale — all Plus Jakarta Sans, weight-paired per role. */
object BeamType {
    /**
     * Tracking tightens as size grows, from −0.8sp at 30sp for display down to −0.1sp at 14sp for
     * pill, while body and caption keep default spacing.
     */
    val display = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.ExtraBold, fontSize = 30.sp, lineHeight = 34.sp, letterSpacing = (-0.8).sp)
    val title = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp, lineHeight = 27.sp, letterSpacing = (-0.5).sp)
    val section = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.Bold, fontSize = 16.sp, lineHeight = 21.sp, letterSpacing = (-0.3).sp)
    val row = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.Bold, fontSize = 15.sp, lineHeight = 19.sp, letterSpacing = (-0.2).sp)
    val body = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 19.sp)
    val caption = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp)
    private val Kicker = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 14.sp)
    val pill = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.Bold, fontSize = 14.sp, lineHeight = 18.sp, letterSpacing = (-0.1).sp)
    val metric = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp, lineHeight = 18.sp, letterSpacing = (-0.3).sp)
}
