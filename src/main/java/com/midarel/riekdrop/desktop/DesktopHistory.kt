/*
 * Stores the recent-items list as JSON in the data dir, read whole by load and rewritten whole by
 * save.
 */
package com.midarel.riekdrop.desktop

import com.midarel.riekdrop.core.Protocol
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

/** Persists the recently-transferred list as JSON across sessions. */
class DesktopHistory {
    private val file = File(Platform.dataDir, "history.json")
    private val serializer = ListSerializer(RecentItem.serializer())

    /**
     * A missing file or malformed JSON yields an empty list.
     */
    fun load(): List<RecentItem> = runCatching {
        Protocol.json.decodeFromString(serializer, file.readText())
    }.getOrDefault(emptyList())

    fun save(items: List<RecentItem>) {
        // Only the first 50 items are kept, and write failures are silently dropped.
        runCatching { file.writeText(Protocol.json.encodeToString(serializer, items.take(50))) }
    }
}
