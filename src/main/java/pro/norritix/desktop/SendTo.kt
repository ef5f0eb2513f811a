package pro.norritix.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sun.jna.Platform
import java.io.File

/** "Send to Norritix": files handed to the app (launch arguments, the Send To menu, a second start). */
object SendTo {
    /** Bumped by every request to show the window; Compose state, so the window raises itself. */
    var showRequests by mutableStateOf(0)
        private set

    /**
     * Windows only: puts a "Norritix" shortcut to the installed launcher into the user's Send To folder,
     * once. Elsewhere (or outside a jpackage install) there is nothing to do.
     */
    fun ensureShortcut() {
        if (!Platform.isWindows()) return
        val launcher = System.getProperty("jpackage.app-path") ?: return
        val sendTo = File(System.getenv("APPDATA") ?: return, "Microsoft\\Windows\\SendTo")
        val link = File(sendTo, "Norritix.lnk")
        if (link.exists()) return
        // WScript.Shell is the stock way to write a .lnk; single quotes are doubled for PowerShell.
        fun q(s: String) = "'" + s.replace("'", "''") + "'"
        val script = "\$s = (New-Object -ComObject WScript.Shell).CreateShortcut(${q(link.path)}); " +
            "\$s.TargetPath = ${q(launcher)}; \$s.Save()"
        runCatching { ProcessBuilder("powershell", "-NoProfile", "-Command", script).start() }
    }

    /**
     * Files to share: opens the share dialog with those that exist. Unless [background], the window is
     * also brought to the front (a second start with no file only does that).
     */
    fun receive(paths: List<String>, background: Boolean) {
        val files = paths.map { File(it) }.filter { it.isFile }
        if (files.isNotEmpty()) UiState.dialog = Dialog.ShareFiles(files)
        if (!background) showRequests++
    }
}
