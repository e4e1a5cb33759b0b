package com.midarel.riekdrop.desktop

import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.awt.Desktop
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.util.Locale

// Platform-specific paths and OS actions.
object Platform {
    @JvmStatic
    val isWindows = (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)
    private val home = File(System.getProperty("user.home"))

    /** Beam's data dir, created on first use. */
    @JvmStatic
    val dataDir: File by lazy {
        (System.getenv("BEAM_DATA_DIR")?.let { File(it) }
            ?: if (isWindows) {
                // BEAM_DATA_DIR wins on every OS; on Windows an unset LOCALAPPDATA falls back to
                // home\AppData\Local, giving ...\RiekApps\Beam.
                File(File(System.getenv("LOCALAPPDATA") ?: File(home, "AppData/Local").path, "MidaRel"), "Beam")
            } else {
                File(home, ".beam-windows-dev")
            }
            ).also { it.mkdirs() }
    }

    /** The user's Downloads folder, created on first use. */
    @JvmStatic
    val downloadsDir: File by lazy {
        val real = if (isWindows) {
            // A failed known-folder lookup falls back to home/Downloads; a failed mkdirs is
            // ignored.
            runCatching { Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_Downloads) }.getOrNull()
        } else {
            null
        }
        (real?.let { File(it) } ?: File(home, "Downloads")).also { it.mkdirs() }
    }

    @JvmStatic
    val installedExe: String? get() =
        (System.getProperty("jpackage.app-path") ?: System.getProperty("beam.exe"))
            ?.takeIf { File(it).isFile }

    @JvmStatic
    val version: String get() = System.getProperty("jpackage.app-version") ?: "dev"

    /**
     * A friendly default device alias. Windows machines carry factory names
     * ("DESKTOP-9K2L1PQ", "LAPTOP-8FJ2KQ1X", "WIN-7A2B9C3D4E"), so a generic
     * prefix-plus-serial hostname reads as machine junk. Substitute the user's
     * name when one is available; keep the hostname only when it reads nicely.
     */
    fun defaultAlias(): String {
        val hostname = System.getenv("COMPUTERNAME")
            ?: runCatching { InetAddress.getLocalHost().hostName.substringBefore('.') }.getOrNull().orEmpty()
        val looksGenericFactory = hostname.isBlank() ||
            hostname.matches(Regex("^(DESKTOP|LAPTOP|WIN|PC)-[A-Z0-9]{5,}$", RegexOption.IGNORE_CASE))
        if (!looksGenericFactory) return hostname
        // Only the first word, capitalised: "admin user" gives "Admin's PC".
        val raw = System.getProperty("user.name").orEmpty().substringBefore(' ')
        val user = raw.replaceFirstChar { it.uppercase(Locale.ROOT) }
        return if (user.isBlank()) "Windows PC" else "$user's PC"
    }

    /** Reveal a file in the OS file manager, selected. */
    fun reveal(file: File) {
        runCatching {
            // Start failures are silently ignored, and the call does not wait for the process.
            if (isWindows) ProcessBuilder("explorer.exe", "/select,", file.absolutePath).start()
            else ProcessBuilder("open", "-R", file.absolutePath).start()
        }
    }

    fun mail(address: String, subject: String) {
        runCatching {
            val uri = URI("mailto:$address?subject=" + subject.replace(" ", "%20"))
            Desktop.getDesktop().mail(uri)
        }
    }
}
