package com.midarel.riekdrop.core

/** An incoming transfer request. */
data class IncomingRequest(
    val sender: DeviceInfo,
    private val host: String,
    val files: List<FileMeta>,
    val text: String?,
    val fingerprint: String,
    val identityChanged: Boolean,
    private val resumable: Map<String, Long>,  // bytes already on disk per file
) {
    /**
     * Declared sizes of all files, including bytes that may resume.
     */
    val totalBytes: Long get() = files.sumOf { it.size }
    /**
     * Sums every map entry; entries are not matched against files.
     */
    val resumableBytes: Long get() = resumable.values.sum()
}
