package com.midarel.riekdrop.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The light palette: a near-white canvas, white cards, dark ink and a vivid violet accent. */
private val LightPalette = Palette(
    canvas = Color(0xFFF5F4F1),
    surface = Color(0xFFECEAE6),
    card = Color(0xFFFFFFFF),
    ink = Color(0xFF15141B),
    onInk = Color(0xFFFFFFFF),
    inkMuted = Color(0xFF65636E),
    hairline = Color(0xFFE4E2DD),
    accent = Color(0xFF5B3FF2),
    onAccent = Color(0xFFFFFFFF),
    accentSoft = Color(0xFFE9E4FF),
    green = Color(0xFF17A05A),
    yellow = Color(0xFFE09A00),
    blue = Color(0xFF2D74F0),
    danger = Color(0xFFE0433F),
    electric = Color(0xFF0E9BD8),
    warm = Color(0xFFF26B2E),
    navy = Color(0xFF23305E),
    dark = false,
)

/** The palette that [BeamColors] reads; [BeamTheme] provides it. */
val LocalPalette = staticCompositionLocalOf { LightPalette }

/**
 * Provides the palette, and a material3 theme built from the same colours so material3 defaults
 * (Snackbar, Text fields, Switch) match.
 */
@Composable
fun BeamTheme(content: @Composable () -> Unit) {
    val palette = LightPalette
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = palette.accent,
                onPrimary = palette.onAccent,
                background = palette.canvas,
                onBackground = palette.ink,
                surface = palette.card,
                onSurface = palette.ink,
                surfaceVariant = palette.surface,
                onSurfaceVariant = palette.inkMuted,
                inverseSurface = palette.ink,
                inverseOnSurface = palette.onInk,
                error = palette.danger,
                onError = palette.onAccent,
                outline = palette.hairline,
            ),
            content = content,
        )
    }
}
