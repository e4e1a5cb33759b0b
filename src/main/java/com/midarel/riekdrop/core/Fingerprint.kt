/*
 * Shortens a public key's SHA-256 hash into a display fingerprint.
 */
package com.midarel.riekdrop.core

import java.security.MessageDigest

object Fingerprint {
    @JvmStatic
    fun of(publicKeyDer: ByteArray): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(publicKeyDer)
        // The first eight bytes become four space-separated groups of four uppercase hex digits.
        return hash.take(8).joinToString("") { "%02X".format(it) }.chunked(4).joinToString(" ")
    }
}
