package com.midarel.riekdrop.desktop

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/** "Start with Windows" via the current user's Run key, only for an installed Windows build. */
object StartWithWindows {
    private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val VALUE = "Beam"

    // Offered at all only on an installed Windows build.
    @JvmStatic
    fun isAvailable(): Boolean = Platform.isWindows && Platform.installedExe != null

    /**
     * A registry read failure counts as off.
     */
    fun isOn(): Boolean = isAvailable() && runCatching {
        Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE)
    }.getOrDefault(false)

    fun set(on: Boolean) {
        val exe = Platform.installedExe ?: return
        if (!Platform.isWindows) return
        runCatching {
            if (on) {
                // The exe path is quoted so a path with spaces stays one argument.
                Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE, "\"$exe\" --background")
            } else if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE)) {
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE)
            }
        }
    }
}
