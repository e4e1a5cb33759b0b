/*
 * Per-device send status: in progress with its progress, sent, or failed with a message.
 */
package com.midarel.riekdrop.data

import com.midarel.riekdrop.core.TransferProgress

sealed interface SendState {
    data class Sending(val progress: TransferProgress) : SendState
    data object Sent : SendState
    data class Failed(val message: String) : SendState
}
