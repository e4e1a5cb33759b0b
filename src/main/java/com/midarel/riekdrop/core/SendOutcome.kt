package com.midarel.riekdrop.core

/** What a finished send actually moved. */
data class SendOutcome(
    val sent: List<String> = emptyList(),
    /** Files the receiver's digest check failed on. */
    val damaged: List<String> = emptyList(),
    /** Bytes the peer already had, so they were never sent again. */
    val resumedBytes: Long = 0L,
)
