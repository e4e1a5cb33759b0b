package com.midarel.riekdrop.desktop

import com.midarel.riekdrop.core.BeamService
import com.midarel.riekdrop.core.Device
import com.midarel.riekdrop.core.DeviceInfo
import com.midarel.riekdrop.core.PeerTable
import com.midarel.riekdrop.core.StaleDevice

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Desktop discovery + self-publish, backed by **jmdns**.
 *
 * How it works: one jmdns responder is created FOR EACH usable LAN
 * interface, each bound to its own address and using the host name
 * `beam-<first 8 chars of id>`. Every responder publishes our service and
 * listens for peers of the same service type.
 *
 * Threading: start/stop switch responder lists only (cheap); every blocking
 * jmdns call (create/register/close) is dispatched to the IO dispatcher.
 */
class DesktopBonjour(
    /** Self-info supplier, read lazily so name/port changes take effect on refresh. */
    private val selfInfo: () -> DeviceInfo,
    private val scope: CoroutineScope,
) {
    private val table = PeerTable()
    val devices: StateFlow<List<Device>> = table.devices
    val staleDevices: StateFlow<List<StaleDevice>> = table.staleDevices

    /** Service instance name -> the TXT id it resolved to. */
    private val ids = ConcurrentHashMap<String, String>()

    @Volatile private var responders: List<JmDNS> = emptyList()

    @Volatile private var running = false

    /** Counts start() calls, so a build that a later start() has superseded closes its own. */
    @Volatile private var generation = 0

    /** One responder per usable interface: publish + listen for peers. */
    fun start() {
        if (running) return
        running = true
        val current = ++generation
        scope.launch(Dispatchers.IO) {
            val started = mutableListOf<JmDNS>()
            lanAddresses().forEach { addr ->
                runCatching {
                    // Host name uses the first 8 chars of the id, or the whole id if it is
                    // shorter.
                    val dns = JmDNS.create(addr, "beam-${selfInfo().id.take(8)}")
                    dns.registerService(serviceInfo())
                    dns.addServiceListener("_beam._tcp.local.", listener)
                    started += dns
                }
            }
            // stop() may have run while the responders were being built, and start() again after it.
            // Publishing them only if still running and not superseded keeps stopped discovery from
            // owning live responders and a later start() from dropping these unclosed.
            if (running && generation == current) {
                responders = started
            } else {
                // Closing these releases the host names they just claimed.
                started.forEach { runCatching { it.close() } } // stopped or superseded while building
            }
        }
    }

    /** Stop discovery and revoke every claimed name. */
    fun stop() {
        running = false
        // The list is swapped out before closing, so a later refresh() never re-registers on
        // closing responders.
        val old = responders
        responders = emptyList()
        scope.launch(Dispatchers.IO) {
            old.forEach { runCatching { it.unregisterAllServices(); it.close() } }
        }
        // Peers are cleared at once, before the IO-side closes finish.
        table.clear()
    }

    /** Re-announce after a name/port change. */
    fun refresh() {
        scope.launch(Dispatchers.IO) {
            // Reads the current list when the coroutine runs. Before start() has finished this is
            // empty, and nothing is re-announced.
            responders.forEach {
                runCatching {
                    it.unregisterAllServices()
                    it.registerService(serviceInfo())
                }
            }
        }
    }

    private fun serviceInfo() =
        selfInfo().let { ServiceInfo.create("_beam._tcp.local.", it.id, it.port, 0, 0, BeamService.txt(it)) }

    private val listener =
        object : ServiceListener {
            override fun serviceAdded(event: ServiceEvent) {
                // Our instance name is our id, so this drops our own announcement.
                if (event.name == selfInfo().id) return // our own echo
                // Request full resolution (TXT + address); callback arrives async.
                event.dns.requestServiceInfo(event.type, event.name, 3_000)
            }

            override fun serviceRemoved(event: ServiceEvent) {
                // The table is keyed by TXT id, which differs from a renamed instance ("<id> (2)").
                val id = ids.remove(event.name) ?: event.name
                // The device stays while another of its instances is still up.
                if (id !in ids.values) table.remove(id)
            }

            override fun serviceResolved(event: ServiceEvent) {
                val info = event.info ?: return
                // jmdns gives us TXT + address directly: the shared parse+filter.
                BeamService.resolve(
                    txt = { info.getPropertyString(it) },
                    serviceName = info.name,
                    host = info.inet4Addresses.firstOrNull(),
                    port = info.port,
                    selfId = selfInfo().id,
                )?.let {
                    ids[info.name] = when (it) {
                        is BeamService.Resolved.Peer -> it.device.id
                        is BeamService.Resolved.Stale -> it.device.id
                    }
                    table.put(it)
                }
            }
        }

    private companion object {
        /**
         * Every IPv4 address a responder should bind to: interfaces that are
         * up, non-loopback, non-virtual and multicast-capable, minus adapters
         * whose name matches [virtual]; link-local addresses are dropped.
         */
        fun lanAddresses(): List<InetAddress> =
            runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }.getOrElse { emptyList() }
                .filter { it.isUp && !it.isLoopback && !it.isVirtual && it.supportsMulticast() }
                .filterNot { iface ->
                    virtual.containsMatchIn(iface.displayName ?: "") ||
                        virtual.containsMatchIn(iface.name ?: "")
                }
                .flatMap { Collections.list(it.inetAddresses).filterIsInstance<Inet4Address>() }
                .filterNot { it.isLinkLocalAddress }

        // Name fragments of virtual, VPN, tunnel and Bluetooth adapters.
        private val virtual =
            Regex("hyper-v|vethernet|virtualbox|vmware|wsl|loopback|tap-|tunnel|wireguard|vpn|bluetooth|docker", RegexOption.IGNORE_CASE)
    }
}
