/*
 * Window-level drop target that keeps the shared dragging flag true only between entering and
 * leaving, ending or dropping. A drop adds the dragged files to the app state.
 */
package com.midarel.riekdrop.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable

@OptIn(ExperimentalComposeUiApi::class)
internal class FileDropTarget(
    private val dragging: MutableState<Boolean>,
    private val state: AppState,
) : DragAndDropTarget {
    override fun onEntered(event: DragAndDropEvent) { dragging.value = true }
    override fun onExited(event: DragAndDropEvent) { dragging.value = false }
    override fun onEnded(event: DragAndDropEvent) { dragging.value = false }
    override fun onDrop(event: DragAndDropEvent): Boolean {
        dragging.value = false
        // filesFrom gives null when the drop carries no file list, so nothing is added and the
        // drop reports false.
        return filesFrom(event.awtTransferable)?.let { state.add(it); true } ?: false
    }
}
