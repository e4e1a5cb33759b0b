package com.midarel.riekdrop.desktop

import java.io.File

// Windows "Send to" shortcut to the installed exe.
object SendTo {
    private val link: File?
        get() = System.getenv("APPDATA")?.let { File(it, "Microsoft\\Windows\\SendTo\\Beam.lnk") }

    fun exists(): Boolean = link?.exists() == true

    /** Create the shortcut if missing. Idempotent; no-op off Windows or when not installed. */
    fun ensure() {
        // Without an installed exe no shortcut is made, on any OS.
        val exe = Platform.installedExe ?: return
        if (!Platform.isWindows) return
        val sendTo = link ?: return

        // An existing shortcut is left untouched, so repeated calls do nothing.
        if (sendTo.exists()) return

        val script = """
            ${'$'}s = (New-Object -ComObject WScript.Shell).CreateShortcut('${psQuoted(sendTo.path)}')
            ${'$'}s.TargetPath = '${psQuoted(exe)}'
            ${'$'}s.IconLocation = '${psQuoted(exe)},0'
            ${'$'}s.Description = 'Send with Beam'
            ${'$'}s.Save()
        """.trimIndent()
        powershell(script)
    }
}
