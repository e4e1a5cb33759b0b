package com.midarel.riekdrop.desktop

import com.midarel.riekdrop.core.FileMeta
import com.midarel.riekdrop.core.FileNames
import com.midarel.riekdrop.core.Outgoing
import java.io.File
import java.io.FileInputStream
import java.net.URLConnection
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.util.UUID

/**
 * Decides where received files are saved and publishes staged files there under a unique name; also
 * builds [Outgoing]s for local files.
 */
class DesktopStorage(private val settings: DesktopSettings) {

    val saveDir: File get() {
        val configured = settings.saveDir.value?.let(::File)
        // An unset setting, or a path that is not a directory, falls back to the downloads dir.
        return configured?.takeIf { it.isDirectory } ?: Platform.downloadsDir
    }

    /** Move [staged] to a unique name in the save dir, returning the final file. */
    fun publish(staged: File, meta: FileMeta): File {
        val dir = saveDir.apply { mkdirs() }
        val safe = FileNames.sanitizeForWindows(meta.name)
        val stem = safe.substringBeforeLast('.', safe)
        // "report.tar.gz" gives stem "report.tar" and ext ".gz", so its second copy is "report.tar
        // (1).gz". A name with no dot gets an empty ext.
        val ext = safe.substringAfterLast('.', "").let { if (it.isEmpty() || it == safe) "" else ".$it" }
        // n = 0 tries the plain name. Later tries insert " (n)" before the extension, up to 9999.
        for (n in 0 until 10_000) {
            val candidate = File(dir, if (n == 0) safe else "$stem ($n)$ext")
            if (!candidate.exists()) {
                try {
                    // Without REPLACE_EXISTING this move fails if the target appeared after the
                    // exists() check, so an existing file is never overwritten.
                    Files.move(staged.toPath(), candidate.toPath())
                } catch (_: FileAlreadyExistsException) {
                    continue // lost a race with a concurrent publish to this exact name; try next n.
                }
                markDownloaded(candidate)
                return candidate
            }
        }
        error("Could not find a free name for ${meta.name}")
    }

    private fun markDownloaded(target: File) {
        if (!Platform.isWindows) return
        // Tag the file as downloaded from the Internet (zone 3) via its Zone.Identifier stream.
        runCatching {
            // The "path:name" form addresses an NTFS alternate data stream of the file.
            File("${target.path}:Zone.Identifier").writeText("[ZoneTransfer]\r\nZoneId=3\r\n")
        }
    }

    companion object {
        /** Build an [Outgoing] for a file (clipboard/paste-path sends). */
        fun outgoing(file: File): Outgoing? {
            if (!file.isFile) return null
            val meta = FileMeta(UUID.randomUUID().toString(), file.name, file.length(), mimeOf(file))
            return Outgoing(meta) { FileInputStream(file) }
        }

        fun mimeOf(file: File): String =
            runCatching { Files.probeContentType(file.toPath()) }.getOrNull()
                ?: URLConnection.guessContentTypeFromName(file.name)
                ?: "application/octet-stream"
    }
}
