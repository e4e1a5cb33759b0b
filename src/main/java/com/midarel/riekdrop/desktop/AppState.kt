package com.midarel.riekdrop.desktop

import com.midarel.riekdrop.core.Arrival
import com.midarel.riekdrop.core.Device
import com.midarel.riekdrop.core.DeviceInfo
import com.midarel.riekdrop.core.Discovery
import com.midarel.riekdrop.core.Partials
import com.midarel.riekdrop.core.ReceiveServer
import com.midarel.riekdrop.core.SendClient
import com.midarel.riekdrop.core.StaleDevice
import com.midarel.riekdrop.core.TransferProgress
import com.midarel.riekdrop.core.mergePeers
import com.midarel.riekdrop.core.mergeStale
import com.midarel.riekdrop.data.RequestGate
import com.midarel.riekdrop.data.SendCoordinator
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Desktop app state. Owns the engine, history, tray, and device list, and exposes what the UI
 * shows.
 */
class AppState {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the rest of the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val settings = DesktopSettings()
    private val storage = DesktopStorage(settings)
    private val history = DesktopHistory()
    private val partials = Partials(File(Platform.dataDir, "partials"))

    /** Events the window turns into snackbars. [Notice]s are only emitted while the window is hidden. */
    val toasts = MutableSharedFlow<Toast>(extraBufferCapacity = 8)
    val notices = MutableSharedFlow<Notice>(extraBufferCapacity = 8)

    /** Emitted when an incoming request needs an answer, so the window can open. */
    val summons = MutableSharedFlow<Unit>(extraBufferCapacity = 4)

    /** True while the window is on screen. The window writes this; `toast` and `onReceived` read it. */
    @Volatile var windowVisible = false

    data class Toast(val text: String, val isError: Boolean)

    data class Notice(val title: String, val body: String)

    // --- discovery ---

    private val discovery = Discovery({ settings.deviceInfo }, scope)
    private val bonjour = DesktopBonjour({ settings.deviceInfo }, scope)

    /** Merged device list from both discovery mechanisms. */
    val devices: StateFlow<List<Device>> =
        combine(discovery.devices, bonjour.devices, ::mergePeers)
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    val staleDevices: StateFlow<List<StaleDevice>> =
        combine(discovery.staleDevices, bonjour.staleDevices, devices, ::mergeStale)
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    // --- send ---

    private val sends = SendCoordinator(scope, { SendClient(DesktopKey, { settings.deviceInfo }) }, ::toast)
    val sendStates = sends.states

    // --- receive ---

    private val gate = RequestGate(
        acceptEveryone = { settings.autoAccept.value },
        isTrusted = settings::isTrusted,
        trust = settings::trust,
        onAsk = { summons.tryEmit(Unit) },
    )
    val pendingRequest = gate.pending

    private val _incoming = MutableStateFlow<TransferProgress?>(null)
    val incoming: StateFlow<TransferProgress?> = _incoming

    /**
     * History is read once at construction; afterwards this flow is the source and every change is
     * saved back.
     */
    private val _recent = MutableStateFlow(history.load())
    val recent: StateFlow<List<RecentItem>> = _recent

    // --- what is queued to send ---

    private val _tray = MutableStateFlow<List<File>>(emptyList()) // drafts, not yet sent
    val tray: StateFlow<List<File>> = _tray
    private val _trayText = MutableStateFlow<String?>(null)
    val trayText: StateFlow<String?> = _trayText

    /** Id of the device the tray was last sent to. */
    private val _lastTarget = MutableStateFlow<String?>(null)
    val lastTarget: StateFlow<String?> = _lastTarget

    // --- server status ---

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running

    /** Null once the server has started. Otherwise the reason it could not. */
    private val _networkError = MutableStateFlow<String?>(null)
    val networkError: StateFlow<String?> = _networkError

    /** Firewall status as last checked. See [FirewallState] for the cases. */
    private val _firewall = run {
        // Only an installed Windows build has a firewall rule to manage.
        val initial = when {
            !Platform.isWindows -> FirewallState.NotApplicable
            // Starts as Checking; start() runs the first real check.
            Platform.installedExe != null -> FirewallState.Checking
            else -> FirewallState.NotApplicable
        }
        MutableStateFlow(initial)
    }
    val firewall: StateFlow<FirewallState> = _firewall

    private val _startWithWindows = MutableStateFlow(StartWithWindows.isOn())
    val startWithWindows: StateFlow<Boolean> = _startWithWindows

    /** Re-announces after a rename; launched by the first start() and kept across stop(). */
    private var aliasWatch: Job? = null

    /** Receives transfers into [partials] and publishes finished files through [storage]. */
    private val server = ReceiveServer(
        partials = partials,
        trust = settings,
        publish = storage::publish,
        decide = gate::decide,
        onPeerSeen = discovery::noteSeen,
        onProgress = { _incoming.value = it },
        onReceived = ::onReceived,
        onError = { toast(it, isError = true) },
    )

    /** Starts the server and discovery. Does nothing if already running. */
    fun start() {
        if (_running.value) return

        try {
            // If the server fails to start, discovery is never started and running stays false, so
            // a later start() tries again.
            settings.port = server.start()
            discovery.start()
            bonjour.start()
            _running.value = true
            _networkError.value = null
            Log.info(
                "Beam ${Platform.version} started as ${settings.deviceInfo.type} on port " +
                    "${settings.port}, exe=${Platform.installedExe ?: "none"}",
            )

            // Logged separately so an identity failure doesn't fail the start.
            scope.launch(Dispatchers.IO) {
                // runCatching keeps a failure to read the fingerprint from escaping the coroutine.
                runCatching { Log.info("identity ${DesktopKey.fingerprint}") }
                    .onFailure { Log.info("identity failed: ${it.javaClass.simpleName}: ${it.message}") }
            }
        } catch (e: Exception) {
            _networkError.value = e.message ?: "Could not start"
            Log.info("start failed: ${e.javaClass.simpleName}: ${e.message}")
        }

        // Re-announce after a rename so peers see the new alias.
        if (aliasWatch == null) aliasWatch = scope.launch {
            // drop(1) skips the first emission, so only later alias changes trigger a re-announce.
            settings.alias.drop(1).collect { refresh() }
        }

        // First-run setup and the firewall check run off the main thread.
        scope.launch(Dispatchers.IO) {
            firstRunSetup()
            checkFirewall()
        }
    }

    fun stop() {
        discovery.stop()
        bonjour.stop()
        server.stop()
        _running.value = false
    }

    /** Re-announces this device right away. */
    fun refresh() {
        discovery.announceNow()
        bonjour.refresh()
    }

    /** Re-reads the firewall state in the background. */
    fun checkFirewall() {
        // NotApplicable is only set at construction, so non-Windows and non-installed builds never
        // call Firewall.check here.
        if (_firewall.value == FirewallState.NotApplicable) return

        scope.launch(Dispatchers.IO) {
            val check = Firewall.check()

            Log.info("firewall: $check")

            _firewall.value = check
        }
    }

    /** Asks Windows to open the firewall and reports the outcome. */
    fun openFirewall() {
        scope.launch(Dispatchers.IO) {
            // Set before the blocking calls so the UI shows a check in progress.
            _firewall.value = FirewallState.Checking

            val opened = Firewall.open()
            val after = Firewall.check()

            _firewall.value = after

            // Reports success only if open() said so. A failed open with the firewall already Open
            // stays silent; otherwise an error is shown.
            when {
                opened -> toast("Other devices can reach this PC now", isError = false)
                _firewall.value != FirewallState.Open -> toast("Windows did not allow the change", isError = true)
                // Already open — nothing to report.
            }
        }
    }

    fun setStartWithWindows(on: Boolean) {
        StartWithWindows.set(on)

        // Read back rather than trusting the argument — the state has to reflect Windows, not the
        // intent.
        _startWithWindows.value = StartWithWindows.isOn()
    }

    /** Queues files to send to a device. */
    fun add(files: List<File>) {
        val usable = files.filter { it.isFile }

        // Holds every rejected entry, including paths that no longer exist. Only directories get a
        // toast; the others are dropped without a message.
        val dropped = files - usable.toSet()

        // Folders are skipped; say so instead of dropping them silently.
        if (dropped.any { it.isDirectory }) {
            toast("Folders can\u2019t be sent yet — zip it and send the zip", isError = true)
        }

        if (usable.isEmpty()) return

        // distinctBy keeps the first occurrence, so re-adding a queued file leaves it where it
        // was.
        _tray.update { (it + usable).distinctBy { file -> file.absolutePath } }
    }

    fun remove(file: File) {
        _tray.update { it - file }
    }

    fun setText(text: String?) {
        // Trims surrounding whitespace. Empty or blank text becomes null, so hasSomethingToSend
        // ignores it.
        _trayText.value = text?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun clearTray() {
        _tray.value = emptyList()
        _trayText.value = null
    }

    val hasSomethingToSend: Boolean get() = _tray.value.isNotEmpty() || _trayText.value != null

    /** Sends everything in the tray to [device]. */
    fun send(device: Device) {
        // Snapshot of the tray when the send begins. Files added while it runs are not in it, so
        // the removal after success leaves them queued.
        val outgoing = _tray.value.associateWith(DesktopStorage::outgoing)

        // Files that DesktopStorage.outgoing maps to null are left out of the send and of
        // sentFiles, so they stay queued and are not listed in recent.
        val sentFiles = outgoing.filterValues { it != null }.keys.toList()
        val files = outgoing.values.filterNotNull()

        val text = _trayText.value

        // setText already turns blank text into null; the blank check also covers text that is
        // whitespace only.
        if (files.isEmpty() && text.isNullOrBlank()) return

        _lastTarget.value = device.id

        sends.send(files, text, device) { damaged ->
            val info = device.info

            val now = System.currentTimeMillis()

            // A damaged file stays queued and is not listed as sent.
            val delivered = sentFiles.filter { it.name !in damaged }

            val items = buildList {
                delivered.forEach {
                    add(RecentItem(UUID.randomUUID().toString(), it.name, DesktopStorage.mimeOf(it), info.alias, now, outgoing = true, path = it.absolutePath))
                }

                if (!text.isNullOrBlank()) add(RecentItem(UUID.randomUUID().toString(), text.lineSequence().first(), "text/plain", info.alias, now, outgoing = true, text = text))
            }

            // New items go in front, newest first: sent files A, B and text T become T, B, A ahead
            // of the old list. With 49 old entries and 3 new ones, the 2 oldest drop out to keep
            // the cap of 50. The capped list is also what gets saved.
            _recent.update { (items.reversed() + it).take(50).also(history::save) }

            // Only what was sent; anything queued since stays.
            _tray.update { it - delivered.toSet() }

            // Clears the text only if it is still what was sent. Text changed during the send
            // stays queued.
            _trayText.update { if (it == text) null else it }
        }
    }

    fun cancelSend(deviceId: String) = sends.cancel(deviceId)

    fun cancelIncoming() = server.cancelActive()

    /** Re-queues a sent file. Returns false if the file is gone. */
    fun sendAgain(item: RecentItem): Boolean {
        // Returns false when the item has no file or it no longer exists.
        val file = item.file ?: return false
        if (!file.isFile) return false
        add(listOf(file))
        return true
    }

    fun decide(accept: Boolean, alwaysAccept: Boolean = false) = gate.answer(accept, alwaysAccept)

    fun clearRecent() {
        _recent.value = emptyList()
        history.save(emptyList())
    }

    val saveDir: File get() = storage.saveDir

    fun toast(text: String, isError: Boolean) {
        // Errors are logged so a bug report carries them.
        if (isError) Log.info("error shown: $text")

        // tryEmit never suspends. If the 8-slot buffer is full, the event is lost instead of
        // blocking the caller.
        toasts.tryEmit(Toast(text, isError))

        // Errors also become a system notice while the window is hidden.
        if (!windowVisible && isError) notices.tryEmit(Notice("Beam", text))
    }

    private fun firstRunSetup() {
        if (!Platform.isWindows) return

        // Only an installed exe gets the "Send to" shortcut.
        if (Platform.installedExe == null) return

        SendTo.ensure()

        // Start with Windows is switched on only once. markSetUp stops later runs from overriding
        // the user's choice.
        if (!settings.isSetUp) {
            StartWithWindows.set(true)

            _startWithWindows.value = StartWithWindows.isOn()

            settings.markSetUp()

            Log.info("first run: send-to ${SendTo.exists()}, start with Windows ${_startWithWindows.value}")
        }
    }

    /** Surfaces accepted files in the app and in system notifications. */
    private fun onReceived(files: List<Arrival<File>>, text: String?, sender: DeviceInfo) {
        // Nothing saved and no text: the damage error is all there is to say.
        if (files.isEmpty() && text == null) return

        val now = System.currentTimeMillis()

        val items = buildList {
            // Text is added before files, so after reversal it sits below the files of the same
            // transfer.
            if (text != null) add(RecentItem(UUID.randomUUID().toString(), text.lineSequence().first(), "text/plain", sender.alias, now, outgoing = false, text = text))

            files.forEach { a -> a.location?.let { add(RecentItem(UUID.randomUUID().toString(), it.name, a.meta.mime, sender.alias, now, outgoing = false, path = it.absolutePath)) } }
        }

        // Newest first, capped at 50.
        _recent.update { (items.reversed() + it).take(50).also(history::save) }

        // One file and no text names the file. Any files at all give a count, even with text, so
        // one file plus text reads "1 files". Text alone shows its first line.
        val summary = if (files.size == 1 && text == null) {
            "${files.first().location?.name} is in ${storage.saveDir.name}"
        } else if (files.isNotEmpty()) {
            "${files.size} files are in ${storage.saveDir.name}"
        } else {
            (text ?: "").lineSequence().first()
        }

        // While the window is up a toast is enough; otherwise post a notice.
        if (windowVisible) {
            toast("From ${sender.alias}: $summary", isError = false)
        } else {
            notices.tryEmit(Notice("From ${sender.alias}", summary))
        }
    }
}
