/*
 * Runs end-to-end transfer tests between two AppState copies in one JVM over loopback. TwoCopies
 * starts the receiver and keeps the sender unstarted, records the receiver's error toasts, and
 * deletes settings, history, partials and test files before and after each test. TestKey and
 * RawSender stand in for other senders: one signs with a different or forged key, and the other
 * drives the protocol frame by frame. The helpers poll with eventually, so each assertion waits on
 * the receiver's pending request, the sender's SendState, or the Recent lists. The tests cover
 * accepting, declining and trust, a busy receiver, a bad signature, a damaged hash, and resuming
 * from a kept partial.
 */
package com.midarel.riekdrop

import com.midarel.riekdrop.core.Device
import com.midarel.riekdrop.core.DeviceInfo
import com.midarel.riekdrop.core.FileMeta
import com.midarel.riekdrop.core.Frame
import com.midarel.riekdrop.core.Identity
import com.midarel.riekdrop.core.IncomingRequest
import com.midarel.riekdrop.core.Outgoing
import com.midarel.riekdrop.core.Partials
import com.midarel.riekdrop.core.SendClient
import com.midarel.riekdrop.core.TransferControl
import com.midarel.riekdrop.core.TransferProgress
import com.midarel.riekdrop.core.expect
import com.midarel.riekdrop.core.readFrame
import com.midarel.riekdrop.core.writeFrame
import com.midarel.riekdrop.data.SendState
import com.midarel.riekdrop.desktop.AppState
import com.midarel.riekdrop.desktop.DesktopKey
import com.midarel.riekdrop.desktop.Platform
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Test

/** A key pair other than this PC's; [forged] signs with garbage, so it can't prove it holds the key. */
internal class TestKey(private val forged: Boolean = false) : Identity {
    /**
     * Each instance makes a fresh P-256 pair, so its public key never equals this PC's DesktopKey.
     */
    private val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    override val publicKeyDer: ByteArray = pair.public.encoded
    /**
     * The forged variant returns a fixed 70-byte filler instead of signing data. The forged-sender
     * test expects the receiver to refuse it.
     */
    override fun sign(data: ByteArray): ByteArray = if (forged) ByteArray(70) { 1 } else
        Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(data); sign() }
}

/**
 * Produces a lowercase hex digest, the form RawSender.sendFile puts in its hash frame.
 */
internal fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

/**
 * Each call gets a new random id, so two metas with the same name are still separate offers.
 */
internal fun meta(name: String, size: Long) = FileMeta(UUID.randomUUID().toString(), name, size, "application/octet-stream")

/**
 * By default every open reads the file afresh, and the resume test passes its own stalling stream
 * here instead.
 */
internal fun outgoing(f: File, open: () -> InputStream = f::inputStream) = Outgoing(meta(f.name, f.length()), open)

/** A hand-driven sender: offers [files], proves [key], and holds the receiver's reply in [reply]. */
internal class RawSender(port: Int, files: List<FileMeta>, key: Identity = TestKey()) : AutoCloseable {
    // The 15-second read timeout matches eventually's default, so a silent receiver fails the test
    // instead of hanging it.
    private val socket = Socket("127.0.0.1", port).apply { soTimeout = 15_000 }
    val inp = DataInputStream(socket.getInputStream())
    val out = DataOutputStream(socket.getOutputStream())
    val reply: Frame

    init {
        // A random device id means the receiver cannot match this sender to any device it already
        // knows.
        val me = DeviceInfo(UUID.randomUUID().toString(), "Raw", "windows", 0)
        // The handshake order is fixed: hello with key and file list, the receiver's challenge,
        // auth over the decoded nonce, then one reply frame.
        out.writeFrame(Frame.hello(me, key.publicKeyBase64, files, null))
        // The constructor blocks here until the challenge arrives, so building a RawSender already
        // performs authentication.
        out.writeFrame(Frame.auth(key.sign(Base64.getDecoder().decode(inp.expect("challenge").nonce))))
        // The reply holds the receiver's verdict, such as "accept" or "busy", which the tests read
        // from reply.t.
        reply = inp.readFrame()
    }

    // Sends a file frame at offset 0, the raw bytes, then a hash frame. The digest parameter lets
    // a test send a wrong one.
    fun sendFile(m: FileMeta, bytes: ByteArray, digest: String = sha256(bytes)) {
        out.writeFrame(Frame.file(m.id, 0)); out.write(bytes); out.writeFrame(Frame.hash(m.id, digest))
    }

    override fun close() = socket.close()
}

/** Two AppStates in this JVM (same data folder, so same device id and key): [rx] receives, [tx] sends. */
abstract class TwoCopies {
    val work = File("target/tsend-work")
    val partials = File(Platform.dataDir, "partials")
    /**
     * Deleting these makes each test start with no trusted keys, no history and no leftover
     * partials.
     */
    private val dataFiles = listOf(File(Platform.dataDir, "settings.json"), File(Platform.dataDir, "history.json"), partials)
    lateinit var rx: AppState
    /**
     * tx is never started, since it only sends. Only rx listens on its port.
     */
    lateinit var tx: AppState
    val errors = mutableListOf<String>()
    /**
     * Unconfined runs collectors on the emitting thread at once. SupervisorJob stops one failing
     * collector from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    @Before fun up() {
        clean()
        work.mkdirs()
        rx = AppState().apply { start() }
        tx = AppState()
        // Only error toasts are kept, under the lock because they arrive on the receiver's
        // threads.
        scope.launch { rx.toasts.collect { if (it.isError) synchronized(errors) { errors += it.text } } }
    }

    @After fun down() {
        // Both copies stop before cleaning, so no session still writes into the folders being
        // deleted.
        tx.stop(); rx.stop(); scope.cancel()
        clean()
    }

    private fun clean() {
        dataFiles.forEach { it.deleteRecursively() }
        work.deleteRecursively()
        // Every test file name contains "tsend-", so this sweep removes what earlier tests saved
        // to downloads.
        Platform.downloadsDir.listFiles()?.filter { it.name.contains("tsend-") }?.forEach { it.delete() }
    }

    /**
     * Rebuilt on every read with the receiver's own device info at loopback. Its id stays the same
     * across reads.
     */
    val target get() = Device(rx.settings.deviceInfo, "127.0.0.1", System.currentTimeMillis())
    /**
     * Stays null until the sender starts a send to that id.
     */
    val state get() = tx.sendStates.value[target.id]
    fun saved(name: String) = File(rx.saveDir, name)
    /**
     * Random contents make the byte comparisons catch any mix-up between files.
     */
    fun file(name: String, size: Int) = File(work, name).apply { writeBytes(Random.nextBytes(size)) }

    /** Waits for the receiver to list [n] items, so its session is over. */
    fun received(n: Int) = eventually("$n items in the receiver's Recent") { rx.recent.value.takeIf { it.size == n } }
    /**
     * Returns once the receiver holds a question, which means the sender is waiting for a
     * decision.
     */
    fun ask(): IncomingRequest = eventually("the request") { rx.pendingRequest.value }
    /**
     * Matches any recorded error that contains part as a substring.
     */
    fun error(part: String) = eventually("an error saying '$part'") { synchronized(errors) { errors.find { part in it } } }

    /** Queues [files] on the sender and sends them to the receiver. */
    fun send(vararg files: File, text: String? = null) { tx.add(files.toList()); tx.setText(text); tx.send(target) }

    /** The end of the send in flight (once delivered, its items have left the queue); [unasked] fails at once if the receiver asks. */
    fun outcome(unasked: Boolean = false): SendState = eventually("the send to end") {
        // Checked on every poll, so if a question appears at any point the test fails right away.
        if (unasked) assertNull(rx.pendingRequest.value, "the receiver asked")
        // Failed ends the wait at once. Sent ends it only once the queue is empty, meaning the
        // delivered items have left it.
        state?.takeIf { it is SendState.Failed || it == SendState.Sent && !tx.hasSomethingToSend }
    }

    /** A send through SendClient itself, for senders whose key is not this PC's. */
    fun clientSend(key: Identity, vararg out: Outgoing) = CoroutineScope(Dispatchers.IO).async {
        // Signs with the given key but reports tx's device info, so the receiver sees a known id
        // with a possibly different key. Failures come back as a Result.
        runCatching { SendClient(key) { tx.settings.deviceInfo }.send(out.toList(), null, target, TransferControl()) {} }
    }
}

class TransferTest : TwoCopies() {

    @Test fun filesAndTextArriveOnAcceptAndEnterRecentOnBothSides() {
        val photo = file("tsend-photo.jpg", 300_000)
        val note = file("tsend-note.txt", 1000)
        // A file with the note's name is already there, so the incoming note must be saved under
        // another name.
        saved(note.name).writeText("already here")
        send(photo, note, text = "hello\nsecond line")

        val request = ask()
        assertEquals(listOf(photo.name, note.name), request.files.map { it.name })
        assertEquals("hello\nsecond line", request.text)
        assertFalse(request.identityChanged)
        // The sender stays in Sending until the receiver decides.
        assertIs<SendState.Sending>(state, "the sender waits for the answer")
        assertFalse(saved(photo.name).exists())

        rx.decide(accept = true)
        assertEquals(SendState.Sent, outcome())
        assertContentEquals(photo.readBytes(), saved(photo.name).readBytes())
        // The clash is resolved by adding " (1)" before the extension, and the existing file keeps
        // its text.
        assertContentEquals(note.readBytes(), saved("tsend-note (1).txt").readBytes())
        assertEquals("already here", saved(note.name).readText())
        assertFalse(rx.settings.isTrusted(DesktopKey.fingerprint), "a plain Accept trusts nobody")

        // Three items: both files plus the text, which is listed under its first line, "hello".
        val got = received(3)
        assertEquals(setOf("tsend-photo.jpg", "tsend-note (1).txt", "hello"), got.map { it.name }.toSet())
        assertEquals("hello\nsecond line", got.single { it.isText }.text)
        assertTrue(got.none { it.outgoing })
        assertEquals(saved(photo.name).absoluteFile, got.single { it.name == photo.name }.file?.absoluteFile)
        val sent = tx.recent.value
        assertEquals(setOf(photo.name, note.name, "hello"), sent.map { it.name }.toSet())
        assertTrue(sent.all { it.outgoing })
        assertTrue(tx.tray.value.isEmpty() && tx.trayText.value == null, "sent items leave the queue")
    }

    @Test fun trustAndAcceptFromEveryoneSkipTheQuestionButNotForAChangedKey() {
        val doc = file("tsend-doc.txt", 500)
        send(doc)
        ask()
        // A decline fails the send with the receiver's message and leaves the file queued for
        // another try.
        rx.decide(accept = false)
        assertContains((outcome() as SendState.Failed).message, "Declined by the other device")
        assertFalse(saved(doc.name).exists())
        assertEquals(listOf(doc), tx.tray.value, "a declined file stays queued")

        tx.send(target)
        ask()
        // alwaysAccept makes the receiver trust this sender's fingerprint for later sends.
        rx.decide(accept = true, alwaysAccept = true)
        assertEquals(SendState.Sent, outcome())
        received(1)
        assertTrue(rx.settings.isTrusted(DesktopKey.fingerprint))

        send(doc)
        // A trusted fingerprint skips the question entirely.
        assertEquals(SendState.Sent, outcome(unasked = true), "a trusted sender is not asked")
        received(2)

        rx.settings.untrust(DesktopKey.fingerprint)
        // Trust is removed but auto-accept is switched on, so the next send also skips the
        // question.
        rx.settings.setAutoAccept(true)
        send(doc)
        assertEquals(SendState.Sent, outcome(unasked = true), "Accept from everyone asks nobody")
        received(3)

        // Same device id as before, other key.
        val changed = clientSend(TestKey(), outgoing(doc))
        // Same device id with a new key still raises a question, flagged as changed, even with
        // auto-accept on.
        assertTrue(ask().identityChanged)
        rx.decide(accept = false)
        // On the client side, a decline surfaces as DeclinedException.
        assertIs<SendClient.DeclinedException>(runBlocking { changed.await() }.exceptionOrNull())
    }

    @Test fun secondSenderIsToldBusyAndStopOnTheSendingSideEndsAsCancelled() {
        send(file("tsend-wait.bin", 1000))
        ask()
        // While the first request waits for an answer, a second sender is told "busy".
        RawSender(rx.settings.port, listOf(meta("tsend-other.bin", 10))).use { assertEquals("busy", it.reply.t) }

        tx.cancelSend(target.id)
        // Stopping on the sending side ends the send as Failed("Cancelled").
        assertEquals(SendState.Failed("Cancelled"), outcome())
        rx.decide(accept = true) // the receiver still holds the question; let its session end
    }

    @Test fun senderThatCannotSignIsRefusedAndNothingIsSaved() {
        rx.settings.setAutoAccept(true)
        val doc = file("tsend-forged.txt", 500)
        // A forged signature makes the client's send fail even though auto-accept is on.
        assertTrue(runBlocking { clientSend(TestKey(forged = true), outgoing(doc)).await() }.isFailure)
        // The refusal is reported on the receiver as an error toast.
        error("could not prove who it was")
        assertFalse(saved(doc.name).exists())
        assertNull(rx.pendingRequest.value)
    }

    @Test fun damagedFileIsReportedAndNotSaved() {
        rx.settings.setAutoAccept(true)
        val m = meta("tsend-damaged.bin", 4000)
        RawSender(rx.settings.port, listOf(m)).use { s ->
            assertEquals("accept", s.reply.t)
            // The digest of a single zero byte does not match the 4000 random bytes that were
            // sent.
            s.sendFile(m, Random.nextBytes(4000), digest = sha256(ByteArray(1)))
            // The receiver answers with a bad frame for that file id, and done then ends the
            // session.
            assertEquals(Frame.bad(m.id), s.inp.readFrame())
            s.out.writeFrame(Frame.done)
        }
        error("tsend-damaged.bin arrived damaged and did not save")
        assertFalse(saved(m.name).exists())
        assertTrue(rx.recent.value.isEmpty())
        // No part is kept after the hash fails, so nothing remains to resume from.
        assertEquals(0, partials.list()?.size ?: 0, "a damaged part is not kept for resuming")
    }

    @Test fun fileDamagedOnResumeFailsTheSendStaysQueuedAndPostsNoEmptyMessage() {
        val notices = mutableListOf<AppState.Notice>()
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { rx.notices.collect { synchronized(notices) { notices += it } } }
        val changed = file("tsend-changed.bin", 4000)
        // The part an earlier, stopped send left, from before the file was changed in place.
        Partials(partials).file(Partials.key(DesktopKey.fingerprint, changed.name, changed.length())).writeBytes(Random.nextBytes(1000))
        // The stale 1000-byte part is offered as resumable, so the receiver reports 1000 bytes
        // already present.
        send(changed)
        assertEquals(1000L, ask().resumableBytes)
        rx.decide(accept = true)
        // The kept prefix no longer matches the file, so the resumed file fails its hash.
        assertEquals(SendState.Failed("tsend-changed.bin arrived damaged"), outcome())
        assertEquals(listOf(changed), tx.tray.value, "a damaged file stays queued")
        assertEquals(emptyList(), tx.recent.value)

        error("tsend-changed.bin arrived damaged and did not save")
        watch.cancel()
        assertEquals(emptyList(), rx.recent.value)
        // Receiving no text must not post an empty notice, checked by the absence of any "From"
        // title.
        assertTrue(synchronized(notices) { notices.none { it.title.startsWith("From") } }, "an empty message was posted")
    }

    @Test fun stoppedTransferKeepsItsPartialAndTheNextSendResumesFromIt() {
        val big = file("tsend-big.bin", 1 shl 20)
        // 262144 bytes is 256 KiB.
        val held = 262_144 // one whole send buffer, so it leaves the sender at once
        val release = CountDownLatch(1)
        val stalls = outgoing(big) {
            val real = big.inputStream()
            object : InputStream() {
                var pos = 0
                override fun read() = throw UnsupportedOperationException()
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    // Once the held bytes are out, further reads block until release, or for at
                    // most 15 seconds.
                    if (pos >= held) release.await(15, TimeUnit.SECONDS)
                    // Reads are capped at held minus pos, so exactly 262144 bytes pass before the
                    // stall.
                    return real.readNBytes(b, off, if (pos < held) minOf(len, held - pos) else len).also { pos += it }
                }
                override fun close() = real.close()
            }
        }
        val first = clientSend(DesktopKey, stalls)
        ask()
        rx.decide(accept = true)
        val part = Partials(partials).file(Partials.key(DesktopKey.fingerprint, big.name, big.length()))
        // Waits until the receiver's part file holds exactly the bytes let through.
        eventually("the first part") { part.takeIf { it.length() == held.toLong() } }
        // Stops on the receiving side while the sender is stalled, then releases the stream so the
        // sender's send can end in failure.
        rx.cancelIncoming()
        release.countDown()
        assertTrue(runBlocking { first.await() }.isFailure)
        error("Transfer stopped. What arrived is kept")
        // The stopped transfer keeps its 262144-byte part for the next send.
        assertEquals(held.toLong(), part.length())

        val seen = mutableListOf<TransferProgress>()
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            // Records each progress value the sender reports while Sending.
            tx.sendStates.collect { (it[target.id] as? SendState.Sending)?.let { s -> seen += s.progress } }
        }
        send(big)
        assertEquals(held.toLong(), ask().resumableBytes)
        rx.decide(accept = true)
        assertEquals(SendState.Sent, outcome())
        received(1)
        watch.cancel()
        assertContentEquals(big.readBytes(), saved(big.name).readBytes())
        // rest is 1048576 - 262144 = 786432, so the last progress should show both total and done
        // at 786432.
        val rest = big.length() - held
        assertEquals(rest to rest, seen.last().let { it.totalBytes to it.doneBytes }, "the sender sends only the rest")
        // The part is removed once the resumed file is saved whole.
        assertFalse(part.exists())
    }
}
