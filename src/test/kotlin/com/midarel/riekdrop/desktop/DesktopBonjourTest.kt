package com.midarel.riekdrop.desktop

import com.midarel.riekdrop.eventually
import com.midarel.riekdrop.core.DeviceInfo
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlin.test.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Test

class DesktopBonjourTest {
    @Test fun twoInstancesFindEachOtherThroughMdnsAndDropOneThatLeaves() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val infoA = DeviceInfo("aaaa1111-alpha", "Alpha", "windows", 47474)
        val infoB = DeviceInfo("bbbb2222-bravo", "Bravo", "mac", 47475)
        val a = DesktopBonjour({ infoA }, scope)
        val b = DesktopBonjour({ infoB }, scope)
        val local = NetworkInterface.networkInterfaces().toList().filter { !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>().map { it.hostAddress }
        try {
            a.start()
            // A restart before B's first responders are built: those must close, not stay up unowned.
            b.start(); b.stop(); b.start()
            for ((d, self, other) in listOf(Triple(a, infoA, infoB), Triple(b, infoB, infoA))) {
                val seen = eventually("${other.alias} found") { d.devices.value.find { it.id == other.id } }
                assertEquals(other, seen.info)
                assertTrue(seen.host in local, seen.host)
                assertTrue(d.devices.value.none { it.id == self.id }, "lists itself")
            }
            // Each instance runs a responder per veth end, so jmdns renames its second copy of the
            // service "<id> (2)": B must drop out when that one leaves too.
            // stop() says goodbye from each responder in turn (~2 s each); the goodbye's 1 s TTL
            // runs out and jmdns's 10 s record reaper then reports the removal.
            b.stop()
            eventually("B dropped", 25_000) { a.devices.value.none { it.id == infoB.id }.takeIf { it } }
        } finally {
            a.stop(); b.stop()
            // Let the responders close before the scope goes.
            runBlocking { withTimeoutOrNull(15_000) { scope.coroutineContext.job.children.toList().joinAll() } }
            scope.cancel()
        }
    }
}
