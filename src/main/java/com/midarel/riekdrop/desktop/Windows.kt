package com.midarel.riekdrop.desktop

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Base64
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// Runs a PowerShell script and returns its stdout; null if it can't start, exits non-zero or doesn't finish in time.
internal fun powershell(script: String, timeoutSeconds: Long = 60): String? =
    runCatching {
        val process = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive",
            "-ExecutionPolicy", "Bypass",
            // Base64 of the UTF-16LE script, so no quote inside it is lost on the way to powershell.exe.
            "-EncodedCommand", Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE)),
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Read on a thread of its own, so the timeout counts from the start even while the script
        // keeps stdout open.
        val output = FutureTask { BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).readText() }
        thread(isDaemon = true) { output.run() }
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            // This returns null from powershell itself, because runCatching is inline.
            return null
        }
        if (process.exitValue() == 0) output.get(timeoutSeconds, TimeUnit.SECONDS) else null
    }.getOrNull()

// Escapes a value for use inside a single-quoted PowerShell string.
internal fun psQuoted(value: String): String = value.replace("'", "''")
