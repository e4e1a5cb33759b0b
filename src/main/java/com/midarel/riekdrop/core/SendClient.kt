package com.midarel.riekdrop.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sender half of one transfer.
 *
 * [send] opens a TCP connection to the receiver's transfer port, proves
 * ownership of [identity] by signing the receiver's nonce, then streams the
 * accepted files in order. After each file it sends the file's SHA-256 digest,
 * which the receiver answers with `ok` or `bad`.
 */
class SendClient(
    private val identity: Identity,
    private val selfInfo: () -> DeviceInfo,
) {

    /** The receiver declined the offer. */
    class DeclinedException : ProtocolException("Declined by the other device")

    /** The receiver reported that it is busy. */
    class BusyException : ProtocolException("The other device is busy")

    /**
     * @param files metadata and openable streams for the files to send
     * @param device the discovered receiver to connect to
     */
    suspend fun send(
        files: List<Outgoing>,
        text: String?,
        device: Device,
        control: TransferControl,
        onProgress: (TransferProgress) -> Unit,
    ): SendOutcome = withContext(Dispatchers.IO) {
        control.check()
        try {
            Socket().use { socket ->
                control.attach(socket)
                socket.connect(
                    InetSocketAddress(device.host, device.info.port),
                    8000,
                )
                socket.soTimeout = 70000

                val out = DataOutputStream(socket.getOutputStream().buffered(256 * 1024))
                val input = DataInputStream(socket.getInputStream().buffered())

                // Offer the files and the optional text.
                out.writeFrame(
                    Frame.hello(
                        selfInfo(),
                        identity.publicKeyBase64,
                        files.map { it.meta },
                        text?.ifBlank { null },
                    ),
                )

                // Prove ownership of our identity by signing the receiver's nonce.
                val nonce = input.expect("challenge").nonce
                    ?: throw ProtocolException("challenge without a nonce")
                // Malformed Base64 is reported the same way as a missing nonce.
                val nonceBytes = runCatching { Base64.getDecoder().decode(nonce) }.getOrNull()
                    ?: throw ProtocolException("challenge without a nonce")
                out.writeFrame(Frame.auth(identity.sign(nonceBytes)))

                val reply = input.readFrame()
                if (reply.t == "busy") throw BusyException()
                if (reply.t == "decline") throw DeclinedException()
                if (reply.t != "accept") throw ProtocolException("Unexpected message: ${reply.t}")
                val accepted = reply.acceptedIds().toSet()
                val offsets = reply.offsets ?: emptyMap()
                // Keeps the offered order and drops any id the receiver didn't accept.
                val planned = files.filter { it.meta.id in accepted }
                // Each offset is capped at the file's size so totalBytes never goes negative; for a
                // 1000-byte file with offset 1500, 1000 counts as resumed and 0 bytes are sent.
                val resumed = planned.sumOf { f -> (offsets[f.meta.id] ?: 0L).coerceAtMost(f.meta.size) }
                var progress = TransferProgress(
                    peerAlias = device.info.alias,
                    fileCount = planned.size,
                    totalBytes = planned.sumOf { it.meta.size } - resumed,
                )

                // Allow a longer read timeout while files are streamed.
                socket.soTimeout = 120000
                val delivered = mutableListOf<String>()
                val corrupted = mutableListOf<String>()
                for (file in planned) {
                    val meta = file.meta
                    control.check()
                    // The receiver already holds this much; skip sending it.
                    val start = (offsets[meta.id] ?: 0L).coerceIn(0L, meta.size)
                    progress = progress.copy(currentFile = meta.name)
                    onProgress(progress)
                    out.writeFrame(Frame.file(meta.id, start))
                    val digest = file.open().use { stream ->
                        streamFile(stream, meta, start, out, control) { delta ->
                            progress = progress.copy(doneBytes = progress.doneBytes + delta)
                            onProgress(progress)
                        }
                    }
                    out.flush()
                    out.writeFrame(Frame.hash(meta.id, digest))
                    // Each file waits for its verdict before the next file frame, so replies can't
                    // interleave.
                    when (val verdict = input.readFrame().t) {
                        "ok" -> delivered += meta.name
                        // The receiver's digest did not match.
                        "bad" -> corrupted += meta.name
                        else -> throw ProtocolException("Unexpected message: $verdict")
                    }
                }
                // Signal that the last file has been sent.
                out.writeFrame(Frame.done)
                SendOutcome(delivered, corrupted, resumed)
            }
        } catch (e: IOException) {
            control.check() // a socket closed by cancel() is a cancel, not a broken link
            throw e
        }
    }

    /**
     * Hashes the first [start] bytes of the file without sending them, then
     * streams and hashes the rest up to the offered size. Returns the lowercase
     * hex SHA-256 of everything read.
     */
    private fun streamFile(
        input: InputStream,
        meta: FileMeta,
        start: Long,
        out: DataOutputStream,
        control: TransferControl,
        onBytes: (Long) -> Unit,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(262144)

        // Hash the already-held prefix without sending it.
        var skipped = 0L
        // The digest covers the whole file, so the prefix the receiver already holds is still read
        // and hashed, just not written to the socket.
        while (skipped < start) {
            control.check()
            val want = minOf(buffer.size.toLong(), start - skipped).toInt()
            val read = input.read(buffer, 0, want)
            // End of stream before start bytes means the file is now shorter than the offered
            // size.
            if (read < 0) throw ProtocolException("File changed while sending: ${meta.name}")
            digest.update(buffer, 0, read)
            skipped += read
        }

        // Exactly meta.size minus start bytes follow the file frame, with no length prefix of
        // their own, so reading stops at the offered size even if the file has grown since it was
        // offered.
        var remaining = meta.size - start
        var unreported = 0L
        var lastReport = 0L
        while (remaining > 0) {
            control.check()
            val want = minOf(buffer.size.toLong(), remaining).toInt()
            val read = input.read(buffer, 0, want)
            if (read < 0) {
                throw ProtocolException("File changed while sending: ${meta.name}")
            }
            digest.update(buffer, 0, read)
            out.write(buffer, 0, read)
            remaining -= read
            unreported += read

            // Report progress at most once every 100 ms.
            val now = System.currentTimeMillis()
            if (now - lastReport > 100) {
                onBytes(unreported)
                unreported = 0
                lastReport = now
            }
        }
        // Flush the last throttled bytes so the reported deltas add up to exactly meta.size minus
        // start.
        if (unreported > 0) onBytes(unreported)

        // 32 digest bytes become 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
