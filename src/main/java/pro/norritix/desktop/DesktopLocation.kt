package pro.norritix.desktop

import com.sun.jna.Platform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.norritix.shared.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/**
 * One-shot position from the Windows location service, read through PowerShell's
 * GeoCoordinateWatcher.
 */
object DesktopLocation {
    private const val SCRIPT = """
Add-Type -AssemblyName System.Device
${'$'}w = New-Object System.Device.Location.GeoCoordinateWatcher([System.Device.Location.GeoPositionAccuracy]::Default)
${'$'}w.Start()
${'$'}t = 0
while ((${'$'}w.Status -ne 'Ready') -and (${'$'}w.Permission -ne 'Denied') -and (${'$'}t -lt 80)) { Start-Sleep -Milliseconds 100; ${'$'}t++ }
if (${'$'}w.Permission -eq 'Denied') { 'DENIED' }
elseif ((${'$'}w.Status -eq 'Ready') -and (-not ${'$'}w.Position.Location.IsUnknown)) {
  ${'$'}l = ${'$'}w.Position.Location
  ${'$'}c = [System.Globalization.CultureInfo]::InvariantCulture
  'OK ' + ${'$'}l.Latitude.ToString(${'$'}c) + ' ' + ${'$'}l.Longitude.ToString(${'$'}c)
} else { 'NONE' }
${'$'}w.Stop()
"""

    sealed class Result {
        data class Found(val latitude: Double, val longitude: Double) : Result()
        object Denied : Result()      // user said no
        object NoFix : Result()       // no location service / no data
        object Unavailable : Result() // not Windows
    }

    suspend fun current(): Result = withContext(Dispatchers.IO) {
        if (!Platform.isWindows()) return@withContext Result.Unavailable
        try {
            val proc = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command",
                SCRIPT
            ).redirectErrorStream(true).start()
            // The 15 s cap leaves room for PowerShell startup on top of the script's 8 s poll. On
            // timeout the process is killed, its output closed, and the result is NoFix, not an error.
            if (!proc.waitFor(15, TimeUnit.SECONDS)) {
                proc.destroyForcibly(); proc.inputStream.close(); return@withContext Result.NoFix
            }
            // Only the last non-blank line of the output carries the answer.
            val out = BufferedReader(InputStreamReader(proc.inputStream, Charsets.UTF_8)).use { it.readText() }.trim()
                .lines().lastOrNull { it.isNotBlank() }?.trim().orEmpty()
            when {
                out.startsWith("OK ") -> {
                    val parts = out.split(" ")
                    val lat = parts.getOrNull(1)?.toDoubleOrNull()
                    val lon = parts.getOrNull(2)?.toDoubleOrNull()
                    // A malformed or missing number gives NoFix rather than throwing.
                    if (lat != null && lon != null) Result.Found(lat, lon) else Result.NoFix
                }
                out == "DENIED" -> Result.Denied
                else -> { Log.i("SouverainsHeat", "location: no fix ($out)"); Result.NoFix }
            }
        } catch (e: Throwable) {
            Log.w("SouverainsHeat", "location lookup failed: ${e.message}")
            Result.NoFix
        }
    }
}
