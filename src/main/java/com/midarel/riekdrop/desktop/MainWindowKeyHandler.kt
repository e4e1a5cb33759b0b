/*
 * Preview key handler for the main window: returning true consumes the key, false lets it reach
 * the focused content. Ctrl or Meta with V pastes, and with O opens the file chooser. Enter
 * resends to the device whose id equals lastTarget, and passes through when no device matches.
 * Escape closes the rename overlay.
 */
package com.midarel.riekdrop.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class MainWindowKeyHandler(
  private val state: AppState,
  private val renaming: MutableState<Boolean>,
  private val lastTarget: State<String?>,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        // Key-up events also arrive here; filtering them keeps each shortcut from firing twice per
        // press.
        if (e.type != KeyEventType.KeyDown) return false
        // Meta lets the Command key work the same way on macOS.
        val ctrlOrMeta = e.isCtrlPressed || e.isMetaPressed
        return when {
            ctrlOrMeta && e.key == Key.V -> {
                paste(state); true
            }
            ctrlOrMeta && e.key == Key.O -> {
                // No owner is passed, so the dialog is not tied to the main window.
                chooseFiles(state); true
            }
            // Resend to the last target; ignored while renaming.
            e.key == Key.Enter && !renaming.value && state.hasSomethingToSend -> state.devices.value
                .firstOrNull { it.id == lastTarget.value }
                ?.let { state.send(it); true } ?: false
            e.key == Key.Escape && renaming.value -> {
                renaming.value = false; true
            }

            else -> false
        }
    }
}
