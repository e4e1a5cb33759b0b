package com.midarel.riekdrop.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import kotlinx.coroutines.flow.FlowCollector

// Show each notice as a system notification via the tray.
internal class NoticeCollector(private val tray: TrayState) : FlowCollector<AppState.Notice> {
    override suspend fun emit(value: AppState.Notice) {
        // Type.None shows the notification without an info, warning or error icon.
        tray.sendNotification(Notification(value.title, value.body, Notification.Type.None))
    }
}
