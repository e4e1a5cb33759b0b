/*
 * Keeps the desktop's settings and peer trust data in one in-memory snapshot loaded from a JSON
 * file, and mirrors the user-editable fields into separate state flows the UI can observe. Each
 * setter first updates its flow, then passes a copy function to write, which applies it to the
 * snapshot under a lock and rewrites the whole file. The same snapshot backs the trust checks:
 * trusted fingerprints, and the key pinned for each device id, which is compared against the key a
 * peer presents.
 */
package com.midarel.riekdrop.desktop

import com.midarel.riekdrop.core.DeviceInfo
import com.midarel.riekdrop.core.Protocol
import com.midarel.riekdrop.core.TrustStore
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Desktop settings, persisted as JSON in the data directory. Also the [TrustStore] that keeps
 * the trusted fingerprints and the key last seen for each device id.
 */
class DesktopSettings : TrustStore {
    private val file = File(Platform.dataDir, "settings.json")
    /**
     * Must come after file and before the flows below, because load reads the file and every flow
     * is seeded from this snapshot.
     */
    private val state = MutableStateFlow(load())

    /**
     * A stored null alias shows the platform default, but that default is not saved until setAlias
     * is called.
     */
    private val _alias = MutableStateFlow(state.value.alias ?: Platform.defaultAlias())
    val alias: StateFlow<String> = _alias

    private val _autoAccept = MutableStateFlow(state.value.autoAccept)
    val autoAccept: StateFlow<Boolean> = _autoAccept

    private val _saveDir = MutableStateFlow(state.value.saveDir)
    val saveDir: StateFlow<String?> = _saveDir

    private val _showGuide = MutableStateFlow(state.value.showGuide)
    val showGuide: StateFlow<Boolean> = _showGuide

    private val _trusted = MutableStateFlow(state.value.trusted)
    /** fingerprint → alias of what we accepted. */
    val trusted: StateFlow<Map<String, String>> = _trusted

    private val _knownKeys = MutableStateFlow(state.value.knownKeys)
    /** device id → fingerprint last remembered for that device. */
    val knownKeys: StateFlow<Map<String, String>> = _knownKeys

    /** The port we advertise. Not persisted. */
    @Volatile var port: Int = 47474

    /**
     * Read from the snapshot rather than a flow, so changes to it cannot be observed.
     */
    val isSetUp: Boolean get() = state.value.setUp

    val toldAboutTray: Boolean get() = state.value.toldAboutTray

    /** This device as peers see it; a blank alias falls back to the platform default. */
    val deviceInfo: DeviceInfo
        get() = DeviceInfo(
            id = state.value.deviceId,
            alias = alias.value.ifBlank { Platform.defaultAlias() },
            type = when {
                Platform.isWindows -> "windows"
                // A missing os.name becomes empty and falls to "other"; a value such as "Mac OS X"
                // gives "mac".
                System.getProperty("os.name").orEmpty().startsWith("Mac") -> "mac"
                else -> "other"
            },
            port = port,
        )

    fun setAlias(value: String) {
        _alias.value = value
        write { it.copy(alias = value) }
    }

    fun setAutoAccept(value: Boolean) {
        _autoAccept.value = value
        write { it.copy(autoAccept = value) }
    }

    fun setSaveDir(value: String?) {
        _saveDir.value = value
        write { it.copy(saveDir = value) }
    }

    fun setShowGuide(value: Boolean) {
        _showGuide.value = value
        write { it.copy(showGuide = value) }
    }

    fun markSetUp() = write { it.copy(setUp = true) }
    fun markToldAboutTray() = write { it.copy(toldAboutTray = true) }

    /** Trust this peer: record its fingerprint and pin it as the key for its device id. */
    fun trust(info: DeviceInfo, fingerprint: String) {
        // Only one alias is kept per fingerprint, so trusting the same fingerprint again replaces
        // its alias.
        _trusted.update { it + (fingerprint to info.alias) }
        _knownKeys.update { it + (info.id to fingerprint) }
        write { it.copy(trusted = _trusted.value, knownKeys = _knownKeys.value) }
    }

    fun untrust(fingerprint: String) {
        // The pinned key in knownKeys is left in place, so identityChanged still compares against
        // it after untrusting.
        _trusted.update { it - fingerprint }
        write { it.copy(trusted = _trusted.value) }
    }

    fun isTrusted(fingerprint: String): Boolean = _trusted.value.containsKey(fingerprint)

    // ── TrustStore ─────────────────────────────────────────────────────────────

    override fun identityChanged(id: String, fingerprint: String): Boolean {
        // A device id seen for the first time has nothing to compare against and does not count as
        // a change; stored "A" against an offered "B" returns true.
        val known = _knownKeys.value[id] ?: return false
        return known != fingerprint // got a DIFFERENT key than before
    }

    override fun remember(id: String, fingerprint: String) {
        // Returning early avoids rewriting the file every time a known peer reconnects with the
        // same key.
        if (_knownKeys.value[id] == fingerprint) return
        _knownKeys.update { it + (id to fingerprint) }
        write { it.copy(knownKeys = _knownKeys.value) }
    }

    // ── Persistence ────────────────────────────────────────────────────────────

    private fun load(): Stored {
        val stored = runCatching { Protocol.json.decodeFromString<Stored>(file.readText()) }.getOrNull()
        // A missing or unreadable file gives defaults with a new random deviceId. These defaults
        // are saved at once so the id stays the same across runs; an unreadable file is
        // overwritten, and its trust data is lost.
        return stored ?: Stored().also { persist(it) }
    }

    /**
     * Locks on this instance, so each update and its file write finish before the next one starts.
     */
    @Synchronized
    private fun write(change: (Stored) -> Stored) {
        state.update(change)
        persist(state.value)
    }

    private fun persist(value: Stored) {
        // Atomic: write to a temp file, then move it over. Failures are ignored.
        runCatching {
            // The temp file sits beside settings.json, so the move stays within one directory.
            val tmp = File(file.parentFile, "settings.json.tmp")
            tmp.writeText(Protocol.json.encodeToString(value))
            Files.move(
                tmp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        }
    }

    /**
     * Fields missing from the JSON take these defaults when decoded.
     */
    @Serializable
    private data class Stored(
        val deviceId: String = UUID.randomUUID().toString(),
        val alias: String? = null,
        val autoAccept: Boolean = false,
        val saveDir: String? = null,
        val showGuide: Boolean = true,
        val trusted: Map<String, String> = emptyMap(),
        val knownKeys: Map<String, String> = emptyMap(),
        val setUp: Boolean = false,
        val toldAboutTray: Boolean = false,
    )
}
