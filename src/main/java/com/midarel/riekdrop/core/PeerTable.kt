package com.midarel.riekdrop.core

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Thread-safe peer table. */
class PeerTable {
    private val peers = ConcurrentHashMap<String, Device>()
    private val stale = ConcurrentHashMap<String, StaleDevice>()

    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    val devices: StateFlow<List<Device>> = _devices

    private val _staleDevices = MutableStateFlow<List<StaleDevice>>(emptyList())
    val staleDevices: StateFlow<List<StaleDevice>> = _staleDevices

    /** Record a resolved announcement; a usable device supersedes any stale listing under the
     *  same id, a stale one supersedes any live listing under the same id. */
    fun put(resolved: BeamService.Resolved) {
        when (resolved) {
            is BeamService.Resolved.Peer -> {
                // Each id lives in only one map: live replaces stale, and stale replaces live.
                stale.remove(resolved.device.id)
                peers[resolved.device.id] = resolved.device
            }
            is BeamService.Resolved.Stale -> {
                peers.remove(resolved.device.id)
                stale[resolved.device.id] = resolved.device
            }
        }
        // Publishes on every put, even when the entry is unchanged.
        publish()
    }

    fun remove(id: String) {
        // Both removals run before the check, so a short-circuit can never leave the id in the
        // stale map.
        val live = peers.remove(id) != null
        val wasStale = stale.remove(id) != null
        if (live || wasStale) publish()
    }

    fun clear() { peers.clear(); stale.clear(); publish() }

    @Synchronized private fun publish() {
        // Sorted case-insensitively by alias; each flow gets a fresh list copied from the map. One
        // publish at a time, so an older snapshot is never published after a newer one.
        _devices.value = peers.values.sortedBy { it.info.alias.lowercase() }
        _staleDevices.value = stale.values.sortedBy { it.alias.lowercase() }
    }
}
