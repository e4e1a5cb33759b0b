package com.midarel.riekdrop.desktop

import com.midarel.riekdrop.core.Identity
import com.sun.jna.platform.win32.Crypt32Util
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * The desktop identity: an EC P-256 key pair persisted under the per-user data dir so the fingerprint
 * stays stable across launches.
 */
object DesktopKey : Identity {
    private val file: File get() = File(Platform.dataDir, "identity.key")

    /**
     * Built on first use. A missing or unreadable file makes a new pair, which changes the
     * fingerprint.
     */
    private val pair: KeyPair by lazy { load() ?: generate() }

    override val publicKeyDer: ByteArray get() = pair.public.encoded

    override fun sign(data: ByteArray): ByteArray {
        val s = Signature.getInstance("SHA256withECDSA")
        s.initSign(pair.private)
        s.update(data)
        return s.sign()
    }

    private fun generate(): KeyPair {
        val kpg = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val kp = kpg.generateKeyPair()
        persist(kp)
        return kp
    }

    private fun persist(kp: KeyPair) {
        // Layout: a 4-byte big-endian length, then the X.509 public key, then the same for the
        // PKCS#8 private key. load() reads it back in this order.
        val raw = ByteArrayOutputStream().also { bos ->
            DataOutputStream(bos).use { out ->
                val pub = kp.public.encoded; out.writeInt(pub.size); out.write(pub)
                val priv = kp.private.encoded; out.writeInt(priv.size); out.write(priv)
            }
        }.toByteArray()
        // Write to a sibling temp file and atomically move it into place so a partial write never
        // replaces the identity. On Windows DPAPI-encrypt to the logged-on user; elsewhere chmod 600.
        val tmp = File(file.parentFile, "identity.key.tmp")
        val bytes = if (Platform.isWindows) Crypt32Util.cryptProtectData(raw) else raw
        tmp.writeBytes(bytes)
        // Permissions are set before the move, so the key never reaches its final path with
        // default permissions. Filesystems without POSIX attributes throw here, and that is
        // ignored.
        if (!Platform.isWindows) runCatching {
            Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------"))
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun load(): KeyPair? = runCatching {
        // Inside the inline runCatching this return exits load() directly with null.
        if (!file.isFile) return null
        // Undo DPAPI on Windows; any failure yields null so a fresh identity is generated instead.
        val bytes = file.readBytes()
        val raw = if (Platform.isWindows) Crypt32Util.cryptUnprotectData(bytes) else bytes
        DataInputStream(ByteArrayInputStream(raw)).use { inp ->
            val pub = ByteArray(inp.readInt()); inp.readFully(pub)
            val priv = ByteArray(inp.readInt()); inp.readFully(priv)
            val kf = KeyFactory.getInstance("EC")
            KeyPair(
                kf.generatePublic(X509EncodedKeySpec(pub)),
                kf.generatePrivate(PKCS8EncodedKeySpec(priv)),
            )
        }
    }.getOrNull()
}
