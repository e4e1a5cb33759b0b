package com.midarel.riekdrop.core

import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object Keys {

    /**
     * Verify an ECDSA (SHA-256) signature against an X.509 SubjectPublicKeyInfo public key.
     * Returns false for any malformed input or signature mismatch (never throws).
     */
    fun verify(signature: ByteArray, data: ByteArray, publicKeyDer: ByteArray): Boolean = try {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKeyDer))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(data)
            verify(signature)
        }
    } catch (_: Throwable) {
        false
    }

    /** [size] bytes of secure randomness. */
    fun randomNonce(size: Int = 32): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }
}
