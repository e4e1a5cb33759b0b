package com.midarel.riekdrop.desktop

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Plain append-only debug log; failures while writing are ignored. */
object Log {
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * Serializes writers so concurrent lines don't interleave.
     */
    @Synchronized
    fun info(message: String) {
        runCatching {
            val f = File(Platform.dataDir, "beam.log")
            // Past 524,288 bytes the whole log is deleted, not trimmed.
            if (f.length() > 512 * 1024) f.delete()   // cap size
            f.appendText("${LocalDateTime.now().format(stamp)}  $message\r\n")
        }
    }
}
