package com.midarel.riekdrop.core

/**
 * Data-class equality also compares host and lastSeen, so merges deduplicate by id.
 */
data class Device(
    val info: DeviceInfo,
    /** Address the device was discovered at. */
    val host: String,
    val lastSeen: Long,
) {
    val id: String get() = info.id
}
