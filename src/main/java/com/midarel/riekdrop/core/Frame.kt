/*
 * Every control message is one serializable Frame, and the "t" tag decides which of its optional
 * fields carry meaning. The companion factories fill only the fields for their tag. The files
 * field stays a raw JsonArray because its contents change by tag: FileMeta objects in hello, which
 * fileMetas reads, and plain id strings in accept, which acceptedIds reads. Binary nonces and
 * signatures travel as Base64 text.
 */
package com.midarel.riekdrop.core

import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonPrimitive

/** A control message, JSON-encoded with a "t" type tag. */
@Serializable
data class Frame(
    val t: String,
    val sender: DeviceInfo? = null,
    val files: JsonArray? = null,
    val text: String? = null,
    val id: String? = null,
    val key: String? = null,
    val nonce: String? = null,
    val sig: String? = null,
    val offsets: Map<String, Long>? = null,
    val offset: Long? = null,
    val sha256: String? = null,
) {
    /**
     * Decodes each element through Protocol.json. A frame without files gives an empty list, and
     * an element that does not match FileMeta makes decoding throw.
     */
    fun fileMetas(): List<FileMeta> =
        files?.map { Protocol.json.decodeFromJsonElement(FileMeta.serializer(), it) } ?: emptyList()

    /** Accepted file ids from an `accept` frame. */
    fun acceptedIds(): List<String> = files?.map { it.jsonPrimitive.content } ?: emptyList()

    companion object {
        fun hello(sender: DeviceInfo, key: String, files: List<FileMeta>, text: String?): Frame =
            Frame(
                t = "hello",
                sender = sender,
                files = buildJsonArray { files.forEach { add(Protocol.json.encodeToJsonElement(FileMeta.serializer(), it)) } },
                text = text,
                key = key,
            )

        fun challenge(nonce: ByteArray): Frame = Frame(t = "challenge", nonce = Base64.getEncoder().encodeToString(nonce))
        fun auth(signature: ByteArray): Frame = Frame(t = "auth", sig = Base64.getEncoder().encodeToString(signature))

        // An empty offsets map is sent as null rather than as an empty object.
        fun accept(ids: List<String>, offsets: Map<String, Long>): Frame = Frame(
            t = "accept",
            files = JsonArray(ids.map { JsonPrimitive(it) }),
            offsets = if (offsets.isEmpty()) null else offsets,
        )

        // These are single shared instances because these frames carry only their tag.
        val decline: Frame = Frame(t = "decline")
        val busy: Frame = Frame(t = "busy")

        // An offset of zero or less becomes null, so a transfer from the start sends no offset.
        // For example, 0 gives null and 4096 stays 4096.
        fun file(id: String, offset: Long): Frame = Frame(t = "file", id = id, offset = offset.takeIf { it > 0 })
        fun hash(id: String, sha256: String): Frame = Frame(t = "hash", id = id, sha256 = sha256)
        fun ok(id: String): Frame = Frame(t = "ok", id = id)
        fun bad(id: String): Frame = Frame(t = "bad", id = id)
        val done: Frame = Frame(t = "done")
    }
}
