/*
 * Tests the wire layer in three parts: reading length-prefixed frames, how a receiver reacts to a
 * session driven by hand through RawSender, and how offered file names are made safe for the save
 * folder. Frames are written as a 4-byte length followed by a body, with a 1 MiB cap on the
 * length. The name table maps each hostile or awkward name to the exact result expected from
 * FileNames.sanitizeForWindows.
 */
package com.midarel.riekdrop.core

import com.midarel.riekdrop.RawSender
import com.midarel.riekdrop.TwoCopies
import com.midarel.riekdrop.meta
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import kotlin.random.Random
import kotlin.test.*
import org.junit.Test

class WireTest : TwoCopies() {

    /**
     * Builds the bytes a sender would write: a big-endian int from writeInt, then the body.
     * readFrame then decodes them.
     */
    private fun read(size: Int, body: ByteArray = ByteArray(0)) = DataInputStream(ByteArrayInputStream(
        ByteArrayOutputStream().also { DataOutputStream(it).run { writeInt(size); write(body) } }.toByteArray(),
    )).readFrame()

    @Test fun frameLengthLimits() {
        for (size in listOf(0, -1, Int.MIN_VALUE, 1_048_577, Int.MAX_VALUE)) {
            // The body is empty, yet the result is a ProtocolException and not an EOFException, so
            // the length is checked before any body bytes are read.
            assertEquals("Frame too large", assertFailsWith<ProtocolException>("length $size") { read(size) }.message)
        }
        val head = """{"t":"hello","text":""""
        // The head is 21 characters and the closing quote and brace are 2 more, so the filler is
        // 1,048,576 − 21 − 2 = 1,048,553 ASCII characters, exactly 1 MiB in all.
        val biggest = (head + "x".repeat(1_048_576 - head.length - 2) + "\"}").toByteArray()
        assertEquals(1_048_576, biggest.size)
        assertEquals("hello", read(biggest.size, biggest).t, "a frame of exactly 1 MiB is read")
        // A body shorter than its declared length is reported as end of stream.
        assertFailsWith<EOFException> { read(100, biggest.copyOf(99)) }

        // What writeFrame writes, readFrame reads back; expect refuses any other kind.
        val wire = ByteArrayOutputStream().also { DataOutputStream(it).writeFrame(Frame.file("a", 7)) }.toByteArray()
        // expect reads one frame and accepts it only when its kind matches the name given.
        val frame = DataInputStream(ByteArrayInputStream(wire)).expect("file")
        assertEquals("a" to 7L, frame.id to frame.offset)
        assertFailsWith<ProtocolException> { DataInputStream(ByteArrayInputStream(wire)).expect("hash") }
    }

    @Test fun fileFrameOutOfOrderEndsTheSessionAndSavesNothing() {
        // Auto-accept lets both offered files through without a prompt, so the reply lists both
        // ids.
        rx.settings.setAutoAccept(true)
        val first = meta("tsend-first.bin", 100)
        val second = meta("tsend-second.bin", 100)
        RawSender(rx.settings.port, listOf(first, second)).use { s ->
            assertEquals(listOf(first.id, second.id), s.reply.acceptedIds())
            // Sending the second file before the first breaks the expected order, and the receiver
            // ends the session: the next read hits end of stream.
            s.sendFile(second, Random.nextBytes(100))
            assertFailsWith<EOFException> { s.inp.readFrame() }
        }
        error("Receive failed: Unexpected file ${second.id}")
        assertFalse(saved(first.name).exists() || saved(second.name).exists())
        // The failed session gave its slot back: the next sender is taken, not told busy.
        RawSender(rx.settings.port, listOf(first)).use { assertEquals("accept", it.reply.t) }
    }

    @Test fun namesASenderMayOfferAreMadeSafeForTheSaveFolder() {
        // Separators and reserved characters become "_". Control and bidi-override characters are
        // dropped. Trailing dots and spaces are trimmed, and a name left empty or made only of
        // dots becomes "file". Device names get a "_" prefix only when the part before the first
        // dot matches exactly, so com10 and console stay as they are. The length is cut to 200:
        // with 199 y's, "<" turns into the 200th character, "_", and the z's go; an emoji starting
        // at position 200 would be split by the cut, so the result stops at 199.
        mapOf(
            "../../etc/passwd" to ".._.._etc_passwd",
            "..\\..\\boot.ini" to ".._.._boot.ini",
            "C:\\Windows\\evil.dll" to "C__Windows_evil.dll",
            "report.pdf:hidden" to "report.pdf_hidden",
            "a<b>c\"d|e?f*g.txt" to "a_b_c_d_e_f_g.txt",
            "bell\u0007\nname\u0000.txt" to "bellname.txt",
            "invoice\u202Efdp.exe" to "invoicefdp.exe",
            "  padded.txt. . " to "padded.txt",
            "" to "file", "." to "file", ".." to "file", "..." to "file", " . " to "file",
            "CON" to "_CON", "nul.txt" to "_nul.txt", "Com1.tar.gz" to "_Com1.tar.gz", "lpt9" to "_lpt9",
            "console.txt" to "console.txt", "com10" to "com10", "ok name (1).txt" to "ok name (1).txt",
            "x".repeat(300) to "x".repeat(200),
            "y".repeat(199) + "<" + "z".repeat(50) to "y".repeat(199) + "_",
            // The cut at 200 must not split a surrogate pair: half an emoji is no valid file name.
            "y".repeat(199) + "\uD83D\uDE00.txt" to "y".repeat(199),
        ).forEach { (offered, safe) -> assertEquals(safe, FileNames.sanitizeForWindows(offered), "offered \"$offered\"") }
    }
}
