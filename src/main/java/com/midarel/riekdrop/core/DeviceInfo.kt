/*
 * Holds a device's identity and port, serializable through kotlinx.serialization.
 */
package com.midarel.riekdrop.core

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val id: String,
    val alias: String,
    val type: String,
    val port: Int,
)
