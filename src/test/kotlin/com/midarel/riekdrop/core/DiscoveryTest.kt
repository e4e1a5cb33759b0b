/*
 * Tests peer discovery in two layers. The first layer runs real Discovery instances that announce
 * and answer over UDP on a shared IO scope. The second checks the pure rules under them:
 * BeamService.resolve turns an advert into a live peer, a stale device or nothing; PeerTable keeps
 * each id in one list; mergePeers and mergeStale combine the UDP and mDNS lists. Each instance
 * made through the helper is recorded and then started, so tearDown stops all of them before
 * cancelling the scope. The live lists fill asynchronously, so the tests poll with eventually.
 */
package com.midarel.riekdrop.core

import com.midarel.riekdrop.eventually
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlin.test.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Test

/** This namespace's non-loopback IPv4 addresses (the veth ends). */
private fun localV4(): Set<String> = NetworkInterface.networkInterfaces().toList()
    .filter { !it.isLoopback }.flatMap { it.inetAddresses.toList() }
    .filterIsInstance<Inet4Address>().map { it.hostAddress }.toSet()

class DiscoveryTest {
    // With a SupervisorJob, one failing child coroutine does not cancel the other instances'
    // coroutines.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val started = mutableListOf<Discovery>()

    @After fun tearDown() { started.forEach { it.stop() }; scope.cancel() }

    // The instance is recorded before start(), so tearDown still stops it if start() throws.
    private fun discovery(info: DeviceInfo) = Discovery({ info }, scope).also { started += it; it.start() }

    @Test fun twoInstancesFindEachOtherNotThemselvesAndDropOneThatGoesQuiet() {
        val infoA = DeviceInfo("id-a", "Alpha", "windows", 47474)
        val infoB = DeviceInfo("id-b", "Bravo", "mac", 47475)
        val a = discovery(infoA)
        val b = discovery(infoB)
        // The check runs in both directions: each side must list the other with the exact
        // advertised info and must not list itself.
        for ((d, self, other) in listOf(Triple(a, infoA, infoB), Triple(b, infoB, infoA))) {
            val seen = eventually("${other.alias} found") { d.devices.value.find { it.id == other.id } }
            assertEquals(other, seen.info)
            // The host must be one of this namespace's own non-loopback IPv4 addresses, so a peer
            // is never reported as loopback.
            assertTrue(seen.host in localV4(), seen.host)
            assertTrue(d.devices.value.none { it.id == self.id }, "lists itself")
        }
        // The worst case from the note below is 3 s + 10 s + 3 s = 16 s, which fits inside the 20
        // s limit given to eventually.
        b.stop()
        // Last heard <= 3 s before stop, cut off 10 s after that, pruned every 3 s.
        eventually("quiet peer dropped", 20_000) { a.devices.value.none { it.id == infoB.id }.takeIf { it } }
    }

    @Test fun answersPingsSkipsBadDatagramsAndListsOtherVersionsAsStale() {
        val a = discovery(DeviceInfo("id-a", "Alpha", "windows", 47474))
        DatagramSocket().use { raw ->
            raw.soTimeout = 3_000
            fun send(json: String) = json.toByteArray().let {
                raw.send(DatagramPacket(it, it.size, InetAddress.getByName("239.255.47.47"), 47474))
            }
            // Because the ping further down is still answered, neither bad datagram stopped the
            // listener.
            send("not json")
            send("""{"riekdrop":2,"id":"y"}""") // right version, wrong shape
            // A peer whose TCP port is not its UDP port (47474 was taken): the answer goes back
            // to the socket the ping came from.
            send("""{"riekdrop":2,"id":"x","alias":"Old","type":"mac","port":47480,"ping":true}""")
            // fail returns Nothing, so the try expression still has the type DatagramPacket.
            val reply = try {
                DatagramPacket(ByteArray(2048), 2048).also { raw.receive(it) }
            } catch (_: SocketTimeoutException) { fail("no answer to the ping") }
            val ann = Protocol.json.decodeFromString(Announce.serializer(), String(reply.data, 0, reply.length))
            // The answer is a plain announcement from a, with ping false.
            assertEquals("id-a" to false, ann.id to ann.ping)
            val x = eventually("x listed") { a.devices.value.find { it.id == "x" } }
            // The listed port is the one carried in the message (47480), not the source port of
            // the datagram.
            assertEquals(DeviceInfo("x", "Old", "mac", 47480), x.info)
            // y has the right version but lacks alias, type and port, so it is dropped.
            assertTrue(a.devices.value.none { it.id == "y" })

            // The same id x now arrives with version 3, which should move it from the live list to
            // the stale list.
            send("""{"riekdrop":3,"id":"x","alias":"New","type":"mac","port":1,"ping":false}""")
            val stale = eventually("x stale") { a.staleDevices.value.find { it.id == "x" } }
            assertEquals(listOf("New", "mac", 3), listOf(stale.alias, stale.type, stale.version))
            // A version above ours gives the "newer" advice with the given word filled in; the
            // resolve test below shows the "older" text for version 1.
            assertEquals("Running a newer version of Beam. Update Beam on this PC to connect.", stale.advice("PC"))
            assertTrue(a.devices.value.none { it.id == "x" }, "x still live")
        }
    }

    // --- the rules the lists rest on ---

    @Test fun resolveMakesAPeerAStaleDeviceOrNothing() {
        // The helper r fixes a valid host, port and name, so each assertion below changes only one
        // input.
        val addr = InetAddress.getByName("10.9.8.7") as Inet4Address
        val v2 = mapOf("v" to "2", "id" to "p", "alias" to "Pat", "type" to "mac")
        fun r(txt: Map<String, String>, name: String? = "svc", host: Inet4Address? = addr, port: Int = 5000) =
            BeamService.resolve(txt::get, name, host, port, selfId = "me")

        // assertIs returns the value already cast, so .device can be read directly.
        val peer = assertIs<BeamService.Resolved.Peer>(r(v2)).device
        assertEquals(DeviceInfo("p", "Pat", "mac", 5000) to "10.9.8.7", peer.info to peer.host)
        // The service name stands in for a missing id and alias; type defaults to "other".
        assertEquals(DeviceInfo("svc", "svc", "other", 5000), assertIs<BeamService.Resolved.Peer>(r(mapOf("v" to "2"))).device.info)

        // Without an id and without a service name, there is nothing to identify the peer by.
        assertNull(r(mapOf("v" to "2"), name = null), "no id, no name")
        // An advert whose id equals selfId is our own, and it resolves to null.
        assertNull(r(v2 + ("id" to "me")), "our own advert")
        assertNull(r(v2 - "v"), "no v")
        assertNull(r(v2 + ("v" to "abc")), "non-numeric v")
        assertNull(r(v2, host = null), "no address")
        assertNull(r(v2, port = 0), "no port")

        // Another version is stale, and needs neither address nor port.
        val old = assertIs<BeamService.Resolved.Stale>(r(v2 + ("v" to "1"), host = null, port = 0)).device
        assertEquals(listOf("p", "Pat", "mac", 1), listOf(old.id, old.alias, old.type, old.version))
        assertEquals("Running an older version of Beam. Update it to connect.", old.advice("PC"))
    }

    // For one id, the latest put decides which list it is in; remove clears it from whichever list
    // holds it.
    @Test fun peerTableKeepsAnIdLiveOrStaleNeverBoth() {
        val t = PeerTable()
        val live = BeamService.Resolved.Peer(Device(DeviceInfo("p", "Pat", "mac", 1), "h", 0))
        val stale = BeamService.Resolved.Stale(StaleDevice("p", "Pat", "mac", 3, 0))
        t.put(live); t.put(stale)
        assertEquals(emptyList(), t.devices.value); assertEquals(listOf(stale.device), t.staleDevices.value)
        t.put(live)
        assertEquals(listOf(live.device), t.devices.value); assertEquals(emptyList(), t.staleDevices.value)
        t.remove("p")
        assertEquals(emptyList(), t.devices.value)
        t.put(stale); t.remove("p")
        assertEquals(emptyList(), t.staleDevices.value)
    }

    @Test fun mergesPreferUdpHideReachableStaleAndSortByNameCaseAside() {
        fun dev(id: String, alias: String, host: String) = Device(DeviceInfo(id, alias, "linux", 1), host, 0)
        fun st(id: String, alias: String, v: Int) = StaleDevice(id, alias, "linux", v, 0)

        val udpA = dev("a", "Bob", "udp")
        val alice = dev("c", "alice", "mdns")
        // Id a appears in both lists, and the UDP copy (host "udp") is kept. Sorting ignores case,
        // so "alice" comes before "Bob".
        assertEquals(listOf(alice, udpA), mergePeers(udp = listOf(udpA), mdns = listOf(dev("a", "Bob", "mdns"), alice)))

        val udpS = st("s", "Ben", 3)
        val amy = st("m", "amy", 1)
        // Id s appears in both lists, and the UDP copy (version 3) beats the mDNS copy (version
        // 4). Id a is hidden because it is live in reachable. "amy" sorts before "Ben".
        assertEquals(
            listOf(amy, udpS),
            mergeStale(udp = listOf(udpS), mdns = listOf(st("s", "Ben", 4), amy, st("a", "Bob", 3)), reachable = listOf(udpA)),
        )
    }
}
