/*
 * Snapshot of a transfer's file count and byte progress for one peer.
 */
package com.midarel.riekdrop.core

data class TransferProgress(
    val peerAlias: String,
    val fileCount: Int,
    val totalBytes: Long,
    val doneBytes: Long = 0,
    val currentFile: String = "",
) {
    /**
     * Zero total bytes yields 1, so an empty transfer reads as complete.
     */
    val fraction: Float
        get() = if (totalBytes == 0L) 1f else (doneBytes.toDouble() / totalBytes).toFloat()
}
