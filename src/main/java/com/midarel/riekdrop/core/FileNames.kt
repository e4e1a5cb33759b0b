/*
 * Rewrites any file name into a base name Windows accepts: separators and reserved characters
 * become underscores, control and format characters are dropped, length is capped and reserved
 * device names get a prefix.
 */
package com.midarel.riekdrop.core

import kotlin.text.Regex
import kotlin.text.RegexOption

object FileNames {

    /** The file's base name (no directories, no "." or ".." entries). */
    fun sanitizeForWindows(name: String): String {
        var s = name
            .replace('/', '_')
            .replace(':', '_')
            .filterNot { it.code < 0x20 || it.category == CharCategory.FORMAT }
            .trim()
        if (s.isEmpty() || s == "." || s == "..") s = "file"
        s = s.take(200).let { if (it.last().isHighSurrogate()) it.dropLast(1) else it } // never half a pair
            .map { if (it in "<>\"\\|?*") '_' else it }
            .joinToString("")
            .trimEnd('.', ' ')
        // Trimming trailing dots and spaces can empty the name again, as "..." does after passing
        // the earlier check.
        if (s.isEmpty()) s = "file"
        if (s.matches(Regex("^(CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9])(\\..*)?$", RegexOption.IGNORE_CASE))) {
            s = "_$s"
        }
        return s
    }
}
