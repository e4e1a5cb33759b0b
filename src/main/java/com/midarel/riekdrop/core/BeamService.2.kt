package com.midarel.riekdrop.core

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
