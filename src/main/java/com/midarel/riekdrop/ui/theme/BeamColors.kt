/*
 * Exposes each palette colour as a composable getter that reads LocalPalette.current on every
 * access, so a value follows whichever Palette is provided at that point in the composition rather
 * than being fixed once. Because the getters are @Composable, they can only be read inside
 * composition.
 */
package com.midarel.riekdrop.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Convenience accessor so composables read `BeamColors.accent` instead of
 * threading a palette around. Values come from the active [Palette] —
 * **never hardcode a hex here**.
 */
object BeamColors {
    /**
     * No value is cached, so a nested provider supplying a different palette changes what these
     * return for its subtree.
     */
    val canvas: Color @Composable get() = LocalPalette.current.canvas
    val surface: Color @Composable get() = LocalPalette.current.surface
    val card: Color @Composable get() = LocalPalette.current.card
    val ink: Color @Composable get() = LocalPalette.current.ink
    val onInk: Color @Composable get() = LocalPalette.current.onInk
    val inkMuted: Color @Composable get() = LocalPalette.current.inkMuted
    val hairline: Color @Composable get() = LocalPalette.current.hairline
    val accent: Color @Composable get() = LocalPalette.current.accent
    val onAccent: Color @Composable get() = LocalPalette.current.onAccent
    val green: Color @Composable get() = LocalPalette.current.green
    val yellow: Color @Composable get() = LocalPalette.current.yellow
    val blue: Color @Composable get() = LocalPalette.current.blue
    val danger: Color @Composable get() = LocalPalette.current.danger
    val electric: Color @Composable get() = LocalPalette.current.electric
    val warm: Color @Composable get() = LocalPalette.current.warm
    val navy: Color @Composable get() = LocalPalette.current.navy
}
