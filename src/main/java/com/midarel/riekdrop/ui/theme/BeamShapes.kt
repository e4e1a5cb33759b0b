package com.midarel.riekdrop.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Corner shapes: cards, tiles and badges are rounded rectangles, pills are
 * fully rounded.
 */
object BeamShapes {
    val card = RoundedCornerShape(24.dp)
    val tile = RoundedCornerShape(18.dp)
    val badge = RoundedCornerShape(14.dp)
    /**
     * RoundedCornerShape clamps each corner to half the shorter side, so 999.dp yields fully round
     * ends at any realistic pill height.
     */
    val pill = RoundedCornerShape(999.dp)
    private val Sheet = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp)
}
