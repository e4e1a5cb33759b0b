package com.midarel.riekdrop.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

// Re-place the window in its corner whenever it is resized.
internal class WindowPlacer(private val scope: FrameWindowScope) : ComponentAdapter() {
    /**
     * RemoveWindowPlacerOnDispose detaches this same instance when the composition leaves.
     */
    override fun componentResized(e: ComponentEvent) {
        placeInCorner(scope.window)
    }
}
