package com.midarel.riekdrop.desktop

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Base64
import java.util.concurrent.TimeUnit

// Runs a PowerShell script and returns its stdout; null if it can't start, exits non-zero or doesn't finish in time.
internal fun powershell(script: String, timeoutSeconds: Long = 60): String? =
    runCatching {
        val process = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive",
            "-ExecutionPolicy", "Bypass",
            // Base64 of the UTF-16LE script, so no quote inside it is lost on the way to powershell.exe.
            "-EncodedCommand", Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE)),
        ).redirectErrorStream(false).start()
        // This blocks until the process closes stdout, so the timeout only counts from then.
        val output = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).readText()
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            // This returns null from powershell itself, because runCatching is inline.
            return null
        }
        if (process.exitValue() == 0) output else null
    }.getOrNull()

// Escapes a value for use inside a single-quoted PowerShell string.
internal fun psQuoted(value: String): String = value.replace("'", "''")
