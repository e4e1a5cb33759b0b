/*
 * Fixed Dp sizing tokens for screen padding, touch targets, pills, badges and hairline strokes,
 * independent of the active palette.
 */
package com.midarel.riekdrop.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared sizing tokens.
 */
object BeamDimens {
    val screen: Dp = 20.dp
    private val Gap: Dp = 12.dp
    val touch: Dp = 46.dp
    val pill: Dp = 46.dp
    val badge: Dp = 46.dp
    val smallBadge: Dp = 38.dp
    val hairline: Dp = 1.dp
}
