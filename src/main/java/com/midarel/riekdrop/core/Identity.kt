package com.midarel.riekdrop.core

import java.util.Base64

/** Our identity: an ECDSA keypair. `sign` produces a signature that `publicKeyDer` can
 *  verify via [Keys.verify]. */
interface Identity {
    val publicKeyDer: ByteArray                    // X.509 SubjectPublicKeyInfo (.der)
    fun sign(data: ByteArray): ByteArray

    /**
     * Standard Base64 alphabet with padding, encoding the DER bytes.
     */
    val publicKeyBase64: String get() = Base64.getEncoder().encodeToString(publicKeyDer)

    /**
     * Recomputed from the key on each access.
     */
    val fingerprint: String get() = Fingerprint.of(publicKeyDer)
}
