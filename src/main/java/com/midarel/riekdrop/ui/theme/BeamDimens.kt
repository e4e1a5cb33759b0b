package com.midarel.riekdrop.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared sizing tokens.
 */
object BeamDimens {
    val Screen: Dp = 20.dp
    private val Gap: Dp = 12.dp
    /**
     * Touch, Pill and Badge share 46.dp but are separate tokens, so changing one leaves the others
     * alone.
     */
    val Touch: Dp = 46.dp
    val Pill: Dp = 46.dp
    val Badge: Dp = 46.dp
    val SmallBadge: Dp = 38.dp
    val Hairline: Dp = 1.dp
}
