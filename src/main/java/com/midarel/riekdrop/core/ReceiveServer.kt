package com.midarel.riekdrop.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The receive side of the wire protocol.
 *
 * Authenticates the sender, asks [decide] whether to take the offer, then streams, verifies and publishes each file.
 */
class ReceiveServer<T : Any>(
    private val partials: Partials,
    private val trust: TrustStore,
    private val publish: (File, FileMeta) -> T?,
    val decide: suspend (IncomingRequest) -> Decision,
    private val onPeerSeen: (DeviceInfo, String) -> Unit,
    private val onProgress: (TransferProgress?) -> Unit,
    private val onReceived: (List<Arrival<T>>, text: String?, DeviceInfo) -> Unit,
    private val onError: (String) -> Unit,
) {
    private var server: ServerSocket? = null

    @Volatile
    private var port = 0

    /** True while a session is in flight. A second sender is turned away with a busy frame rather than queued. */
    private val busy = AtomicBoolean(false)

    /** The transfer in flight, so [cancelActive] can reach it. */
    private val active = AtomicReference<TransferControl?>(null)

    /** Stop the transfer currently in flight. No-op when nothing is in flight. */
    fun cancelActive() { active.get()?.cancel() }

    /** Bind the well-known port, or an ephemeral one when it is taken; returns the bound port. */
    fun start(): Int {
        // Calling start again while it runs returns the bound port and binds nothing new.
        if (server != null) return port
        partials.sweep()
        val s = runCatching { ServerSocket(47474) }
            .getOrElse { ServerSocket(0) } // a busy well-known port must not stop us receiving
        server = s
        port = s.localPort
        thread(isDaemon = true, name = "riekdrop-accept") {
            while (!s.isClosed) {
                // A failed accept on an open socket is skipped. After stop, the loop ends.
                val client = try { s.accept() } catch (_: Exception) { if (s.isClosed) return@thread else continue }
                thread(isDaemon = true, name = "riekdrop-session") { handle(client) }
            }
        }
        return port
    }

    fun stop() {
        // Closing the socket ends the accept loop. Sessions already in flight carry on.
        server?.close()
        server = null
        port = 0
    }

    private fun handle(client: Socket) {
        client.use { c ->
            val inp = DataInputStream(c.getInputStream().buffered(262144))
            val out = DataOutputStream(c.getOutputStream().buffered())
            // This is the handshake timeout, used until the user is asked.
            c.soTimeout = 30_000
            val remoteHost = c.inetAddress.hostAddress ?: "?"

            try {
                val hello = inp.expect("hello")
                val sender = hello.sender ?: throw ProtocolException("hello without sender")
                val files = hello.fileMetas()

                // Challenge before anything touches disk or the screen: a stranger sees a
                // refusal, not a filename.
                val peer = authenticate(hello.key, inp, out)
                // This is reported after authentication but before the busy check, so a sender
                // that is turned away is still seen.
                onPeerSeen(sender, remoteHost)

                // This returns before the try, so a turned-away sender never clears the flag that
                // belongs to the session in flight.
                if (!busy.compareAndSet(false, true)) { out.writeFrame(Frame.busy); return }
                try {
                    // How much of each file already survived an earlier attempt, so the offer can say so.
                    val resume = files.mapNotNull { f ->
                        val have = partials.have(Partials.key(peer, f.name, f.size), f.size)
                        if (have > 0) f.id to have else null
                    }.toMap()

                    val request = IncomingRequest(
                        sender = sender,
                        host = remoteHost,
                        files = files,
                        text = hello.text,
                        fingerprint = peer,
                        identityChanged = trust.identityChanged(sender.id, peer),
                        resumable = resume,
                    )

                    // The user decides on their screen; the socket waits a little longer than the decision may take.
                    c.soTimeout = 70_000
                    // A timeout counts as a decline. Accepted ids are matched against the offered
                    // files, so unknown ids are dropped and hello order is kept.
                    val accepted = runBlocking { withTimeoutOrNull(60_000) { decide(request) } ?: Decision.Decline }
                        .let { (it as? Decision.Accept)?.ids?.let { want -> files.filter { f -> f.id in want } } }

                    if (accepted == null) { out.writeFrame(Frame.decline); return }

                    // The offer only names accepted files that already have a partial.
                    val offers = accepted.mapNotNull { f -> resume[f.id]?.let { f.id to it } }.toMap()
                    out.writeFrame(Frame.accept(accepted.map { it.id }, offers))

                    // From here on the transfer can be cancelled through [cancelActive].
                    c.soTimeout = 120_000
                    val control = TransferControl().also { it.attach(c) }
                    active.set(control)

                    val staged = mutableListOf<Arrival<T>>()
                    val rejected = mutableListOf<String>()
                    // If 4 of a 10-byte file and none of a 5-byte file are already held, the total
                    // to receive is 15 - 4 = 11.
                    var progress = TransferProgress(sender.alias, accepted.size, accepted.sumOf { it.size } - offers.values.sum())

                    accepted.forEach { meta ->
                        control.check()
                        // Files must arrive in the accepted order; any other id aborts the whole
                        // session.
                        val file = inp.expect("file").also { if (it.id != meta.id) throw ProtocolException("Unexpected file ${it.id}") }
                        progress = progress.copy(currentFile = meta.name)
                        onProgress(progress)

                        // The offset comes from the sender's file frame, not from the offer, so a
                        // sender may choose to start again from zero.
                        val startAt = file.offset ?: 0L
                        val location = receiveFile(meta, inp, peer, startAt, control) { n ->
                            progress = progress.copy(doneBytes = progress.doneBytes + n)
                            onProgress(progress)
                        }
                        if (location == null) {
                            rejected += meta.name
                            out.writeFrame(Frame.bad(meta.id))
                        } else {
                            staged += Arrival(meta, location)
                            out.writeFrame(Frame.ok(meta.id))
                        }
                    }

                    // Let the sender hang up first. A read failure here is no news: the files are
                    // already through, so it must not tell the user they failed.
                    runCatching { inp.readFrame() }

                    // Remember the trust only once the files are through.
                    trust.remember(sender.id, peer)
                    onProgress(null)

                    // Blank text is passed on as none.
                    onReceived(staged, request.text?.takeIf { it.isNotBlank() }, sender)

                    if (rejected.isNotEmpty()) onError(
                        "${rejected.joinToString(", ")} arrived damaged and did not save. " +
                            "Ask for ${if (rejected.size == 1) "it" else "them"} again."
                    )
                } finally {
                    // Runs on every path once the slot is won, so the next sender is not turned
                    // away.
                    active.set(null)
                    busy.set(false)
                }
            } catch (e: CancelledException) {
                // Every failure path clears the progress display.
                onProgress(null)
                onError("Transfer stopped. What arrived is kept, so sending it again picks up where it left off.")
            } catch (e: UnauthenticatedException) {
                onProgress(null)
                onError("A device on this network could not prove who it was, so nothing was accepted from it.")
            } catch (e: Exception) {
                onProgress(null)
                onError("Receive failed: ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Verifies the sender holds the key it offered by signing a nonce this receiver picked, and returns that key's
     * fingerprint.
     *
     * A missing or unreadable key, a reply other than `auth`, or a bad signature is refused.
     */
    private fun authenticate(keyBase64: String?, inp: DataInputStream, out: DataOutputStream): String {
        val der = runCatching { keyBase64?.let { Base64.getDecoder().decode(it) } }.getOrNull()
            ?: throw UnauthenticatedException()
        val nonce = Keys.randomNonce()
        out.writeFrame(Frame.challenge(nonce))
        // Any frame other than auth, or an undecodable signature, is refused.
        val sig = inp.readFrame().takeIf { it.t == "auth" }?.sig
            ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            ?: throw UnauthenticatedException()
        if (!Keys.verify(sig, nonce, der)) throw UnauthenticatedException()
        // The fingerprint, not the alias, is the identity used for trust and for partial keys.
        return Fingerprint.of(der)
    }

    /**
     * Stream one file's bytes into the partial at [startAt], then check their digest; the partial is published when it is
     * true and thrown away when it is not.
     *
     * [startAt] is the offset the sender resumes from; the bytes before it are not expected here.
     */
    private fun receiveFile(
        meta: FileMeta,
        inp: DataInputStream,
        peer: String,
        startAt: Long,
        control: TransferControl,
        progress: (Long) -> Unit,
    ): T? {
        val key = Partials.key(peer, meta.name, meta.size)
        val staged = partials.openForAppend(key, startAt)
        try {
            val buf = ByteArray(262144)
            // When startAt is at or past the size, nothing is read and the digest alone decides.
            var left = meta.size - startAt
            var batch = 0L
            var lastNotify = 0L
            while (left > 0) {
                control.check()
                val read = try {
                    // The read is capped at the bytes still owed, so it never swallows the hash
                    // frame that follows the file's bytes.
                    inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                } catch (e: Exception) {
                    control.check() // a socket killed on purpose is a cancel, not a broken link
                    throw e
                }
                // The stream ended before the file was complete.
                if (read < 0) { control.check(); throw ProtocolException("Connection closed") }
                staged.write(buf, 0, read)
                left -= read
                batch += read

                // Report progress at most every 100 ms.
                val now = System.currentTimeMillis()
                if (now - lastNotify > 100L) { progress(batch); batch = 0; lastNotify = now }
            }
            // Flush the bytes the 100 ms throttle held back, so progress ends on the full count.
            if (batch > 0) progress(batch)
        } finally {
            // The partial is closed but kept on every failure, so a cancelled or broken transfer
            // can resume later.
            runCatching { staged.close() }
        }

        val hash = inp.expect("hash")
        if (hash.id != meta.id || hash.sha256 == null) throw ProtocolException("hash for the wrong file")

        // The digest covers the whole partial, resumed bytes included.
        if (partials.digest(key) != hash.sha256) {
            partials.discard(key) // a damaged partial is not kept for resuming
            return null
        }
        // A null from publish is reported the same way as a bad digest. The partial goes either
        // way.
        val result = publish(partials.file(key), meta)
        partials.discard(key)
        return result
    }
}
