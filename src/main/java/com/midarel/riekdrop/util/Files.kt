package com.midarel.riekdrop.util

/** A byte count for people: 512 gives "512 B", 1536 gives "1.5 KB". */
fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    var value = bytes / 1024.0
    for (unit in listOf("KB", "MB", "GB")) {
        if (value < 1024) return "%.1f %s".format(value, unit)
        value /= 1024
    }
    return "%.1f TB".format(value)
}

/** The kinds a file badge tells apart. */
enum class FileKind { Archive, Audio, Text, Pdf, Doc, Image, Video, Other }

/** The kind of a file from its MIME type; offered text is always [FileKind.Text]. */
fun kindOf(mime: String, isText: Boolean): FileKind {
    val m = mime.lowercase()
    return when {
        isText || m.startsWith("text/") -> FileKind.Text
        m.startsWith("image/") -> FileKind.Image
        m.startsWith("audio/") -> FileKind.Audio
        m.startsWith("video/") -> FileKind.Video
        m == "application/pdf" -> FileKind.Pdf
        listOf("zip", "rar", "7z", "tar", "gzip", "bzip", "xz", "compressed").any { it in m } -> FileKind.Archive
        listOf("msword", "officedocument", "opendocument", "rtf", "ms-excel", "ms-powerpoint").any { it in m } -> FileKind.Doc
        else -> FileKind.Other
    }
}
