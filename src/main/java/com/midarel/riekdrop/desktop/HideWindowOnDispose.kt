package com.midarel.riekdrop.desktop

import androidx.compose.runtime.DisposableEffectResult

// Reset windowVisible when the window is disposed.
internal class HideWindowOnDispose(private val state: AppState) : DisposableEffectResult {
    /**
     * Counterpart to showAndFocusOnSummons, which sets it true.
     */
    override fun dispose() { state.windowVisible = false }
}
