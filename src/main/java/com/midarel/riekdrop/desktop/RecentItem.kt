package com.midarel.riekdrop.desktop

import java.io.File
import kotlinx.serialization.Serializable

/** One item in the recents list. */
@Serializable
data class RecentItem(
    private val id: String,
    val name: String,
    val mime: String,
    val peer: String,
    val at: Long,
    val outgoing: Boolean,
    // File path, if the item is a file.
    private val path: String? = null,
    // Set when the item is text.
    val text: String? = null
) {
    /**
     * Null when no path was stored; a new File is built on every read.
     */
    val file: File? get() = path?.let { File(it) }
    val isText: Boolean get() = text != null
}
