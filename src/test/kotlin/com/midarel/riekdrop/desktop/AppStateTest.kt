package com.midarel.riekdrop.desktop

import com.midarel.riekdrop.eventually
import com.midarel.riekdrop.core.Device
import com.midarel.riekdrop.core.DeviceInfo
import com.midarel.riekdrop.core.Discovery
import com.midarel.riekdrop.data.SendState
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Before
import org.junit.Test

/** This file's and ScreensTest's scratch folder under target/, and the reset both run around each test. */
internal object TuiData {
    val scratch = File("target/tui").absoluteFile

    /** Forgets the settings and history the previous test left in the shared data folder. */
    fun reset() {
        listOf("settings.json", "history.json").forEach { File(Platform.dataDir, it).delete() }
        scratch.deleteRecursively()
        scratch.mkdirs()
    }

    fun file(name: String, text: String = name) = File(scratch, name).apply { writeText(text) }
}

class AppStateTest {
    private val scratch = TuiData.scratch

    @Before fun setUp() = TuiData.reset()
    @After fun tearDown() = TuiData.reset()

    @Test
    fun queueRefusesFoldersKeepsFilesOnceTrimsTextAndClears() = runBlocking {
        val state = AppState()
        val a = TuiData.file("a.txt")
        val b = TuiData.file("b.txt")
        val toast = async(start = CoroutineStart.UNDISPATCHED) { state.toasts.first() }
        state.add(listOf(scratch, File(scratch, "gone.txt")))
        assertTrue(withTimeout(2_000) { toast.await() }.let { it.isError && "Folders" in it.text })
        assertEquals(emptyList(), state.tray.value)

        state.add(listOf(a, b, a))
        state.add(listOf(File("target/tui/a.txt"))) // the same file, spelt relative
        assertEquals(listOf(a, b), state.tray.value)
        state.remove(a)
        assertEquals(listOf(b), state.tray.value)

        state.setText("  hello\n ")
        assertEquals("hello", state.trayText.value)
        state.setText(" \n\t")
        assertNull(state.trayText.value)

        // "Send again" re-queues a file that is still there and refuses one that is gone.
        assertTrue(state.sendAgain(RecentItem("1", "a.txt", "text/plain", "Peer", 0, true, path = a.path)))
        assertFalse(state.sendAgain(RecentItem("2", "x", "text/plain", "Peer", 0, true, path = "$scratch/x")))
        assertEquals(listOf(b, a), state.tray.value)

        state.setText("again")
        assertTrue(state.hasSomethingToSend)
        state.clearTray()
        assertEquals(emptyList(), state.tray.value)
        assertNull(state.trayText.value)
        assertFalse(state.hasSomethingToSend)
    }

    /**
     * Sends a file and text to itself over loopback (Accept with "Always accept"), so Recent gets
     * the received and sent items through AppState's own path; then a restarted state reads back
     * the settings, trusted device, history and device id, and a fresh JVM the same key.
     */
    @Test
    fun settingsHistoryAndIdentitySurviveRestart() {
        val saveTo = File(scratch, "inbox").apply { mkdirs() }
        val first = AppState()
        first.settings.setAlias("Test Desk")
        first.settings.setSaveDir(saveTo.path)
        first.settings.setShowGuide(false)
        val self = first.settings.deviceInfo
        first.start()
        try {
            first.add(listOf(TuiData.file("report.txt", "numbers")))
            first.setText("a note")
            first.send(Device(first.settings.deviceInfo, "127.0.0.1", System.currentTimeMillis()))
            eventually("request") { first.pendingRequest.value }
            first.decide(accept = true, alwaysAccept = true)
            eventually("delivery") { (first.sendStates.value[self.id] == SendState.Sent && first.recent.value.size == 4).takeIf { it } }
        } finally {
            first.stop()
        }
        first.settings.setAutoAccept(true)
        assertEquals(emptyList(), first.tray.value)
        val received = first.recent.value.single { !it.outgoing && !it.isText }
        assertEquals("numbers", received.file!!.readText())
        assertEquals(saveTo, received.file!!.parentFile)

        val again = AppState()
        assertEquals(first.recent.value, again.recent.value)
        with(again.settings) {
            assertEquals("Test Desk", alias.value)
            assertEquals(saveTo.path, saveDir.value)
            assertEquals(saveTo, again.saveDir)
            assertFalse(showGuide.value)
            assertTrue(autoAccept.value)
            assertEquals(mapOf(DesktopKey.fingerprint to "Test Desk"), trusted.value)
            assertEquals(self.id, deviceInfo.id)
        }
        again.clearRecent()
        assertEquals(emptyList(), AppState().recent.value)

        // A new launch loads identity.key from the data folder instead of making a new pair.
        assertTrue(File(Platform.dataDir, "identity.key").isFile)
        val java = File(System.getProperty("java.home"), "bin/java").path
        val probe = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + System.getProperty("user.home"), TuiKeyProbe::class.java.name)
            .redirectErrorStream(true).start()
        assertTrue(probe.waitFor(60, TimeUnit.SECONDS))
        assertEquals(DesktopKey.fingerprint, probe.inputStream.bufferedReader().readText().trim().lines().last())
    }

    @Test
    fun nearbyListsAPeerOfBothMechanismsOnceAndAnotherVersionApart() {
        val state = AppState()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // One peer, announced on another port by each mechanism, so the entry shows which one won.
        val peer = DeviceInfo("peer-both", "Both", "mac", 47901)
        val mdns = DesktopBonjour({ peer.copy(port = 47902) }, scope)
        val udp = Discovery({ peer }, scope)
        state.start()
        try {
            mdns.start()
            eventually("the mDNS peer") { state.devices.value.singleOrNull { it.id == peer.id }?.takeIf { it.info.port == 47902 } }
            udp.start()
            eventually("the UDP peer in its place") { state.devices.value.takeIf { d -> d.map { it.info } == listOf(peer) } }

            DatagramSocket().use { raw ->
                val json = """{"riekdrop":3,"id":"peer-new","alias":"Newer","type":"mac","port":1,"ping":false}""".toByteArray()
                raw.send(DatagramPacket(json, json.size, InetAddress.getByName("239.255.47.47"), 47474))
            }
            val stale = eventually("the other version") { state.staleDevices.value.singleOrNull() }
            assertEquals("peer-new" to 3, stale.id to stale.version)
            assertEquals(listOf(peer), state.devices.value.map { it.info })
        } finally {
            udp.stop(); mdns.stop(); state.stop()
            runBlocking { withTimeoutOrNull(15_000) { scope.coroutineContext.job.children.toList().joinAll() } }
            scope.cancel()
        }
    }

    @Test
    fun secondLaunchHandsItsArgumentsToTheFirst() {
        val first = assertNotNull(SingleInstance.acquire(emptyList()), "first launch must get the lock")
        val got = LinkedBlockingQueue<List<String>>()
        first.listen { got.put(it) }
        // A relative path means nothing in the other process's folder, so it goes over made absolute.
        assertNull(SingleInstance.acquire(listOf("--background", "docs/x y.txt", "")))
        assertEquals(listOf("--background", File("docs/x y.txt").absolutePath), got.poll(10, TimeUnit.SECONDS))
    }
}

/** Run in a child JVM on the same data folder: prints the fingerprint that launch loads. */
object TuiKeyProbe {
    @JvmStatic fun main(args: Array<String>) = println(DesktopKey.fingerprint)
}
