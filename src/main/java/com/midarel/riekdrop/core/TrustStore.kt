package com.midarel.riekdrop.core

/** Remembers which identity each remote device was seen with. */
interface TrustStore {
    /** True when [id] presented a different fingerprint than before. */
    fun identityChanged(id: String, fingerprint: String): Boolean

    /** Record [id] as seen with [fingerprint] from now on. */
    fun remember(id: String, fingerprint: String)
}
