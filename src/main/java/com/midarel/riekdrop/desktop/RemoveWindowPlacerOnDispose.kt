/*
 * Disposable-effect result that removes a WindowPlacer from the scope's window, so it stops
 * re-placing that window.
 */
package com.midarel.riekdrop.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

internal class RemoveWindowPlacerOnDispose(
    private val scope: FrameWindowScope,
    private val placer: WindowPlacer,
) : DisposableEffectResult {
    override fun dispose() { scope.window.removeComponentListener(placer) }
}
