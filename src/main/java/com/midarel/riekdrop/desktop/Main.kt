package com.midarel.riekdrop.desktop

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

// Mark the window visible, then bring it to front and focus it on every summons.
private suspend fun FrameWindowScope.showAndFocusOnSummons(state: AppState) {
    // Set before collecting, because collect suspends until the flow ends and anything after it
    // would wait.
    state.windowVisible = true
    state.summons.collect {
        window.toFront()
        window.requestFocus()
    }
}

// Show every toast in a snackbar; several received in a row queue up.
private suspend fun showToasts(state: AppState, snackbar: SnackbarHostState) {
    // showSnackbar suspends until dismissed, so the next toast waits its turn.
    state.toasts.collect { snackbar.showSnackbar(it.text) }
}

// Open the window whenever a summons arrives.
private suspend fun openWindowOnSummons(state: AppState, windowOpen: MutableState<Boolean>) {
    state.summons.collect { windowOpen.value = true }
}
