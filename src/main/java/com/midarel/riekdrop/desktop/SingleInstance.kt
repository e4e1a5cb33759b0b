package com.midarel.riekdrop.desktop

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock
import kotlin.concurrent.thread

/**
 * Keeps a single running instance. A secondary launch hands its launch args to the already-running
 * instance over loopback instead of starting a second one. First launch wins via a file lock on the data dir.
 */
class SingleInstance private constructor(
    private val lock: FileLock,
    private val server: ServerSocket,
) {
    /**
     * Listen for launches from secondary instances; each connection is a protocol marker followed by that
     * launch's args. [onArgs] runs on this instance's own thread ("beam-instance").
     */
    fun listen(onArgs: (List<String>) -> Unit) {
        thread(isDaemon = true, name = "beam-instance") {
            while (!server.isClosed) {
                // Accept can fail, for example once the socket is closed; the loop then re-checks
                // isClosed instead of ending the thread.
                val socket = runCatching { server.accept() }.getOrNull() ?: continue
                runCatching {
                    socket.use {
                        // readLines only returns when the peer closes its side, so this timeout
                        // stops a silent client from stalling every later launch.
                        it.soTimeout = 5_000
                        val lines = BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8)).readLines()
                        // Connections without the marker are ignored, and blank lines never reach
                        // onArgs. Errors from onArgs are swallowed, so the loop keeps running.
                        if (lines.firstOrNull() == "beam-instance-v1") onArgs(lines.drop(1).filter(String::isNotEmpty))
                    }
                }
            }
        }
    }

    companion object {
        private val portFile get() = File(Platform.dataDir, "instance.port")

        /** Acquire the lock and start listening, or null if another instance holds it (after forwarding [args] to it). */
        fun acquire(args: List<String>): SingleInstance? {
            val channel = RandomAccessFile(File(Platform.dataDir, "instance.lock"), "rw").channel
            // The lock is null when another process holds it. runCatching also treats an exception
            // from tryLock as "held elsewhere".
            val lock = runCatching { channel.tryLock() }.getOrNull()
            if (lock == null) {
                channel.close()
                // Read defensively; a missing/garbled port file just means we can't hand the args off.
                val port = runCatching { portFile.readText().trim().toInt() }.getOrNull()
                if (port != null) {
                    runCatching {
                        // Any connect or write failure is ignored. This launch still returns null
                        // and exits.
                        Socket(InetAddress.getLoopbackAddress(), port).use { s ->
                            val out = BufferedWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8))
                            out.write("beam-instance-v1"); out.write("\n")
                            // Paths go over absolute: the running instance resolves them against its own folder.
                            args.forEach { out.write(if (it.isEmpty() || it.startsWith("--")) it else File(it).absolutePath); out.write("\n") }
                            // use closes the socket, not the writer, so this flush is what
                            // actually sends the buffered lines.
                            out.flush()
                        }
                    }
                }
                return null
            }
            // Port 0 lets the OS pick a free port. Binding to loopback keeps it off the network.
            val server = ServerSocket().apply { bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) }
            // Only the lock holder writes the port file, and only after binding, so it names a
            // live listener.
            portFile.writeText(server.localPort.toString())
            return SingleInstance(lock, server)
        }
    }
}
