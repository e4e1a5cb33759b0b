package com.midarel.riekdrop.core

import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lets the UI cancel a transfer in flight by closing the socket the
 * transfer is using.
 */
class TransferControl {
    /**
     * Set once and never reset, so a control serves a single transfer.
     */
    private val cancelled = AtomicBoolean(false)

    @Volatile
    private var socket: Socket? = null

    fun attach(s: Socket) {
        socket = s
        // Raced a cancel that landed before the socket existed.
        if (cancelled.get()) runCatching { s.close() }
    }

    fun cancel() {
        // Flag is set before closing, so a concurrent attach() either sees it or has its socket
        // closed here.
        cancelled.set(true)
        runCatching { socket?.close() }
    }

    fun check() {
        if (cancelled.get()) throw CancelledException()
    }
}
