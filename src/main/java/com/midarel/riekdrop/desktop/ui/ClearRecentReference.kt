/*
 * Wraps an AppState as a no-argument function whose invocation calls clearRecent on it.
 */
package com.midarel.riekdrop.desktop.ui

import com.midarel.riekdrop.desktop.AppState

internal class ClearRecentReference(
    private val receiver: AppState,
) : Function0<Unit> {
    override operator fun invoke() {
        receiver.clearRecent()
    }
}
