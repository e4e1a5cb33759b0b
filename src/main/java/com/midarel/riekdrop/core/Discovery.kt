package com.midarel.riekdrop.core

import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * UDP-multicast discovery. Announces this device and listens on
 * 239.255.47.47:47474.
 * Holds the lock from [holdMulticast] while running so multicast keeps being delivered.
 */
class Discovery(
    private val selfInfo: () -> DeviceInfo,
    private val scope: CoroutineScope,
    private val holdMulticast: () -> AutoCloseable = { AutoCloseable { } },
) {
    private val group = InetAddress.getByName("239.255.47.47")
    private val peers = ConcurrentHashMap<String, Device>() // current-protocol peers
    private val stale = ConcurrentHashMap<String, StaleDevice>() // peers on another protocol version
    private var socket: MulticastSocket? = null
    private var announcer: Job? = null
    private var receiver: Job? = null
    private var lock: AutoCloseable? = null

    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    val devices: StateFlow<List<Device>> = _devices

    private val _staleDevices = MutableStateFlow<List<StaleDevice>>(emptyList())
    val staleDevices: StateFlow<List<StaleDevice>> = _staleDevices

    fun start() {
        // Calling start again while it is running does nothing.
        if (socket != null) return

        // SO_REUSEADDR is set before bind; the socket is bound to the wildcard address.
        val s = MulticastSocket(null).apply {
            reuseAddress = true
            broadcast = true
            bind(InetSocketAddress(47474))
        }
        // Taken once the socket is bound, so a failed bind holds no lock.
        lock = holdMulticast()
        // Join the group on every usable interface; failures on single interfaces are ignored.
        for (iface in interfaces()) {
            runCatching { s.joinGroup(InetSocketAddress(group, 47474), iface) }
        }
        socket = s

        receiver = scope.launch(Dispatchers.IO) { receiveLoop(s) }
        announcer = scope.launch(Dispatchers.IO) {
            // Announce every 3 s so a peer that missed us still finds us (UDP is lossy).
            while (isActive) {
                announce(s, register = true)
                prune()
                delay(3000)
            }
        }
    }

    fun stop() {
        announcer?.cancel()
        receiver?.cancel()
        // Cancelling the job does not interrupt a blocking receive; closing the socket makes
        // receive throw, and receiveLoop then exits.
        socket?.close()
        socket = null
        runCatching { lock?.close() }
        lock = null
        peers.clear()
        stale.clear()
        publish()
        publishStale()
    }

    fun announceNow() {
        val s = socket ?: return
        // The captured socket may be closed by stop before this runs; the send then fails
        // silently.
        scope.launch(Dispatchers.IO) { announce(s, register = true) }
    }

    // Record a peer seen outside of multicast, e.g. from an inbound connection.
    fun noteSeen(info: DeviceInfo, host: String) {
        if (info.id == selfInfo().id) return
        peers[info.id] = Device(info, host, System.currentTimeMillis())
        publish()
    }

    private fun payload(ping: Boolean): ByteArray =
        Protocol.json.encodeToString(Announce.of(selfInfo(), ping)).toByteArray()

    private fun send(s: MulticastSocket, data: ByteArray, to: InetAddress, port: Int) {
        runCatching { s.send(DatagramPacket(data, data.size, to, port)) }
    }

    @Synchronized private fun publish() {
        _devices.value = peers.values.sortedBy { it.info.alias.lowercase() }
    }

    @Synchronized private fun publishStale() {
        _staleDevices.value = stale.values.sortedBy { it.alias.lowercase() }
    }

    /**
     * Up, non-loopback interfaces that have an IPv4 address.
     */
    private fun interfaces(): List<NetworkInterface> =
        runCatching { NetworkInterface.getNetworkInterfaces().toList() }
            .getOrElse { emptyList() }
            .filter { it.isUp && !it.isLoopback && it.inetAddresses.toList().any { a -> a is Inet4Address } }

    private fun receiveLoop(s: MulticastSocket) {
        // 64 KiB holds any UDP datagram, and the buffer is reused because each packet is turned
        // into text before the next receive.
        val buf = ByteArray(64 * 1024)
        while (!s.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                s.receive(packet)
            } catch (_: Exception) {
                // A closed socket ends the loop; any other receive error only drops that packet.
                if (s.isClosed) return
                continue
            }
            val text = String(packet.data, 0, packet.length)

            // Read the envelope loosely first, then decode strictly only once we know
            // which protocol version the sender speaks.
            val head = runCatching { Protocol.json.decodeFromString(AnnounceHead.serializer(), text) }.getOrNull() ?: continue
            // Our own announcements come back through the group and broadcasts, so they are
            // ignored.
            if (head.id == selfInfo().id) continue

            if (head.riekdrop != 2) {
                // A peer on another protocol version is no longer a usable device.
                if (peers.remove(head.id) != null) publish()
                // Only republish when the stale entry is new.
                val freshHint = stale.put(
                    head.id,
                    StaleDevice(
                        head.id,
                        head.alias ?: "A device",
                        head.type ?: "other",
                        head.riekdrop,
                        System.currentTimeMillis(),
                    ),
                ) == null
                if (freshHint) publishStale()
                continue
            }

            val ann = runCatching { Protocol.json.decodeFromString(Announce.serializer(), text) }.getOrNull() ?: continue
            val host = packet.address.hostAddress ?: continue

            val prev = peers.put(ann.id, Device(ann.info, host, System.currentTimeMillis()))
            // lastSeen is refreshed on every announce, but the flow is republished only when the
            // peer is new or its info or host changed.
            if (prev == null || prev.info != ann.info || prev.host != host) publish()

            // Answer directly so this device is known now (no need to wait for its next announce).
            if (ann.ping) send(s, payload(ping = false), packet.address, packet.port)
        }
    }

    private fun announce(s: MulticastSocket, register: Boolean) {
        val data = payload(ping = register)
        for (ni in interfaces()) {
            // If steering fails, the sends below still go out on the socket's current interface.
            runCatching { s.networkInterface = ni } // steer egress onto this interface
            send(s, data, group, 47474)             // multicast group
            for (ia in ni.interfaceAddresses) {     // per-subnet directed broadcast
                ia.broadcast?.let { send(s, data, it, 47474) }
            }
        }
        send(s, data, InetAddress.getByName("255.255.255.255"), 47474) // global fallback
    }

    private fun prune() {
        // With announcements every 3 s, a peer unheard for over 10 s (about three missed rounds)
        // is dropped; the same cutoff applies to stale entries.
        val cutoff = System.currentTimeMillis() - 10000L
        // filterValues builds a separate map, so removing from peers while going through these
        // keys does not disturb the iteration.
        val expired = peers.filterValues { it.lastSeen < cutoff }.keys
        if (expired.isNotEmpty()) { expired.forEach { peers.remove(it) }; publish() }
        val expiredStale = stale.filterValues { it.lastSeen < cutoff }.keys
        if (expiredStale.isNotEmpty()) {
            expiredStale.forEach { stale.remove(it) }
            publishStale()
        }
    }
}
