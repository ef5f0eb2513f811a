/*
 * Adds or removes a per-user Windows Run registry value so the packaged launcher starts at login.
 * It only works on Windows with a jpackage launcher path. Reads accept either the current or the
 * legacy value name. Writes always delete the legacy name first, and any registry error is
 * silently swallowed.
 */
package pro.norritix.desktop

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

internal object Autostart {
    private const val KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val NAME = "Norritix"
    private const val LEGACY_NAME = "NORRITIX"
    /**
     * This is null when the app is not started through a jpackage launcher, which makes isEnabled
     * false and set a no-op.
     */
    private val launcher: String? = System.getProperty("jpackage.app-path")

    val available: Boolean get() = Platform.isWindows() && launcher != null

    val isEnabled: Boolean get() = available && runCatching {
        Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, NAME) ||
            Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, LEGACY_NAME)
    }.getOrDefault(false)

    fun set(enabled: Boolean) {
        if (!available) return
        runCatching {
            if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, LEGACY_NAME))
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY, LEGACY_NAME)
            // The path is quoted so that a launcher path containing spaces stays one command.
            if (enabled) Advapi32Util.registrySetStringValue(
                WinReg.HKEY_CURRENT_USER, KEY, NAME, "\"$launcher\""
            )
            else if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, NAME))
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY, NAME)
        }
    }
}
