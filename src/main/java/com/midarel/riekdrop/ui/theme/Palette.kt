package com.midarel.riekdrop.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The Riekdrop Beam palette as first-class tokens.
 */
data class Palette(
    val canvas: Color,
    val surface: Color,
    val card: Color,
    val ink: Color,
    val onInk: Color,
    val inkMuted: Color,
    val hairline: Color,
    val accent: Color,
    val onAccent: Color,
    private val accentSoft: Color,
    val green: Color,
    val yellow: Color,
    val blue: Color,
    val danger: Color,
    val electric: Color,
    val warm: Color,
    val navy: Color,
    val dark: Boolean,
)
