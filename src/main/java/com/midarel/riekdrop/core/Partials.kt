package com.midarel.riekdrop.core

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Resume part store. A partial is keyed by its sender's fingerprint + file name + size:
 * the same file from a different identity or with a different size gets a different key.
 */
class Partials(private val dir: File) {
    init { dir.mkdirs() }

    fun file(key: String): File = File(dir, "$key.part")

    /** Bytes of [key] already on disk, or 0. A part that covers the whole file is stale;
     *  it is discarded and counts as absent. */
    fun have(key: String, size: Long): Long {
        val part = file(key)
        if (!part.exists()) return 0
        val len = part.length()
        // A part equal to or longer than the file cannot be resumed; deleting it makes the
        // transfer restart from 0.
        if (len >= size) { part.delete(); return 0 }
        return len
    }

    /** Open for appending at exactly [offset]: longer parts are truncated to the offset
     *  first. */
    fun openForAppend(key: String, offset: Long): RandomAccessFile =
        RandomAccessFile(file(key), "rw").apply { setLength(offset); seek(offset) }

    fun discard(key: String) { file(key).delete() }

    /** Hex SHA-256 of the part. */
    fun digest(key: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        file(key).inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val n = input.read(buffer)
                // read returns -1 at end of stream; the buffer is never empty, so 0 does not
                // occur.
                if (n <= 0) break
                md.update(buffer, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Drop parts untouched for 7 days. */
    fun sweep() {
        // 7 days is 604,800,000 ms.
        val cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
        // listFiles is null when dir is unreadable or gone. Every file in dir is swept, not only
        // ".part" files.
        dir.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }
    }

    companion object {
        @JvmStatic
        fun key(peerFingerprint: String, name: String, size: Long): String {
            // The key is 64 lowercase hex chars, so it is usable as a file name whatever the peer
            // name contains.
            val material = "$peerFingerprint|$name|$size".toByteArray()
            return MessageDigest.getInstance("SHA-256").digest(material)
                .joinToString("") { "%02x".format(it) }
        }
    }
}
