package com.midarel.riekdrop.core

/**
 * A discovered peer we can't talk to because its protocol version is out of range.
 */
data class StaleDevice(
    val id: String,
    val alias: String,
    val type: String,
    /** The protocol version the peer reported. */
    val version: Int,
    val lastSeen: Long,
) {
    /**
     * Advice for the user on which side needs updating; [selfNoun] names this device.
     */
    fun advice(selfNoun: String): String =
        if (version < 2) {
            "Running an older version of Beam. Update it to connect."
        } else {
            "Running a newer version of Beam. Update Beam on this $selfNoun to connect."
        }
}
