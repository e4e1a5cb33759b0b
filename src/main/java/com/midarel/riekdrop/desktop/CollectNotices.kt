package com.midarel.riekdrop.desktop

import androidx.compose.ui.window.TrayState

/**
 * Forwards the state's notices to the tray as notifications. Never returns.
 */
suspend fun collectNotices(state: AppState, tray: TrayState) {
    // Each notice goes to the tray in emission order; only cancelling the calling coroutine ends
    // this.
    state.notices.collect(NoticeCollector(tray))
}
