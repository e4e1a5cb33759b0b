package com.midarel.riekdrop.core

import kotlinx.serialization.Serializable

/**
 * A device announcement: the protocol version plus the device's id, alias, type and port.
 *
 * Pure data + (de)serialization — no networking here.
 *
 * [ping] is carried as-is for the receiver to act on.
 */
@Serializable
data class Announce private constructor(
    private val riekdrop: Int = 2,
    val id: String,
    private val alias: String,
    private val type: String,
    val port: Int,
    val ping: Boolean,
) {
    /**
     * Both version and ping are dropped here, and a new DeviceInfo is built on each read.
     */
    val info: DeviceInfo get() = DeviceInfo(id, alias, type, port)

    companion object {
        // This is the only construction path because the constructor is private, so riekdrop
        // always keeps its default of 2.
        fun of(info: DeviceInfo, ping: Boolean): Announce = Announce(
            id = info.id,
            alias = info.alias,
            type = info.type,
            port = info.port,
            ping = ping
        )
    }
}
