package com.midarel.riekdrop.core

import java.net.Inet4Address

/**
 * Pure shape of a browsed mDNS/DNS-SD beam service. No `android.*`, no sockets, no coroutines.
 *
 * TXT keys: `v=2`, `id`, `alias`, `type`.
 */
object BeamService {

    /**
     * The TXT record entries describing this device.
     */
    fun txt(info: DeviceInfo): Map<String, String> = linkedMapOf(
        "v" to "2",
        "id" to info.id,
        "alias" to info.alias,
        "type" to info.type,
    )

    /**
     * Resolve one browsed service into something displayable — or nothing to show.
     *
     * @param txt lookup for one TXT key (`null` if absent).
     * @param serviceName the service name, used as the id/alias fallback.
     * @param host the single resolved address, or `null` if resolution produced none.
     * @param port the resolved port.
     * @param selfId this device's own id, to filter a re-resolution of our own advert.
     *
     * A missing or non-numeric `v` key resolves to nothing.
     */
    fun resolve(
        txt: (String) -> String?,
        serviceName: String?,
        host: Inet4Address?,
        port: Int,
        selfId: String,
    ): Resolved? {
        // With neither a TXT id nor a service name there is nothing to key the device on.
        val id = txt("id") ?: serviceName ?: return null
        if (id == selfId) return null // our own advert — not a beamable peer

        val alias = txt("alias") ?: serviceName ?: id
        val type = txt("type") ?: "other"
        // This check runs after the self filter, so our own advert is dropped even without v. A
        // value like "abc" also resolves to nothing.
        val v = txt("v")?.toIntOrNull() ?: return null
        val now = System.currentTimeMillis()

        // Stale entries need no host or port, so an incompatible peer still shows when resolution
        // gave no address.
        return if (v != 2) {
            // An unsupported vN: surface it as "incompatible", never as normal.
            Resolved.Stale(StaleDevice(id, alias, type, version = v, lastSeen = now))
        } else {
            // A v=2 peer with no address, or with port 0 or below, is hidden rather than listed as
            // unreachable.
            val ip = host?.hostAddress ?: return null
            if (port <= 0) return null
            Resolved.Peer(
                Device(
                    info = DeviceInfo(id = id, alias = alias, type = type, port = port),
                    host = ip,
                    lastSeen = now,
                )
            )
        }
    }

    /** What [resolve] decided a browsed service is. */
    sealed interface Resolved {
        /** A displayable, beamable peer (TXT `v=2`). */
        data class Peer(val device: Device) : Resolved
        /** A non-`v=2` peer: surfaced only as "incompatible". */
        data class Stale(val device: StaleDevice) : Resolved
    }
}

/** Merge UDP ([udp]) and mDNS ([mdns]) discoveries, deduplicated by
 *  `DeviceInfo.id`; UDP wins when both report the same peer.
 *  Sorted case-insensitively by alias. */
fun mergePeers(udp: List<Device>, mdns: List<Device>): List<Device> =
    (mdns + udp)
        .associateBy { it.id }
        .values
        .sortedBy { it.info.alias.lowercase() }

/** Merge stale candidates, dropping any id still `reachable`, so a peer never
 *  appears both live and stale at once. */
fun mergeStale(
    udp: List<StaleDevice>,
    mdns: List<StaleDevice>,
    reachable: List<Device>,
): List<StaleDevice> {
    // A set makes each reachability check a constant-time lookup rather than a list scan.
    val reachableIds = reachable.map { it.id }.toSet()
    // associateBy keeps the last entry per id, so putting udp after mdns lets UDP replace mDNS
    // duplicates.
    return (mdns + udp)
        .associateBy { it.id }
        .values
        .filter { it.id !in reachableIds }
        .sortedBy { it.alias.lowercase() }
}
