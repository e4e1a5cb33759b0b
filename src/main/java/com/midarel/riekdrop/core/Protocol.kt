package com.midarel.riekdrop.core

import java.io.DataInputStream
import java.io.DataOutputStream
import kotlinx.serialization.json.Json

/** The one Json for frames, announces, settings and history. */
object Protocol {
    /**
     * Defaulted fields are written too (an announce's version, a new random device id), and
     * unknown fields are skipped, so a whole announce also reads as an [AnnounceHead].
     */
    val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }
}

/** Writes [frame] as a 4-byte big-endian length followed by its JSON body. */
fun DataOutputStream.writeFrame(frame: Frame) {
    val body = Protocol.json.encodeToString(Frame.serializer(), frame).toByteArray(Charsets.UTF_8)
    writeInt(body.size)
    write(body)
    flush()
}

/** Reads one length-prefixed frame, failing on oversized or malformed input. */
fun DataInputStream.readFrame(): Frame {
    val size = readInt()
    // Zero and negative lengths are refused too; the 1 MiB cap (1048576 bytes) is checked before
    // allocating, so a corrupt prefix can't force a huge buffer.
    if (size <= 0 || size > 1048576) {
        throw ProtocolException("Frame too large")
    }
    val body = ByteArray(size)
    // Throws EOFException if the stream ends before size bytes arrive.
    readFully(body)
    return Protocol.json.decodeFromString(Frame.serializer(), String(body, Charsets.UTF_8))
}

/** Reads a frame that must be a specific message type, or fails. */
fun DataInputStream.expect(kind: String): Frame {
    val frame = readFrame()
    if (frame.t != kind) throw ProtocolException("Unexpected message: ${frame.t}")
    return frame
}
