package pro.norritix.desktop

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import pro.norritix.shared.DesktopPlatform
import pro.norritix.shared.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Map tile cache. Tiles come from the slippy-map server whose URL template is the setting
 * NORRITIX_TILE_URL (environment) or norritix.tile.url (system property), with {z}, {x} and {y}
 * placeholders, e.g. "http://localhost:8788/{z}/{x}/{y}.png". Downloaded PNGs are kept under
 * cacheDir/tiles. Without the setting nothing is fetched or drawn.
 */
object Tiles {
    /** Loaded tiles by "z/x/y"; snapshot state, so a drawing canvas redraws when one arrives. */
    val images: SnapshotStateMap<String, ImageBitmap> = mutableStateMapOf()

    /** Keys being fetched (0) or that failed, with the failure time in ms (retried after [RETRY_MS]). */
    private val asked = ConcurrentHashMap<String, Long>()
    private const val RETRY_MS = 30_000L
    private val pool = Executors.newFixedThreadPool(2) { r -> Thread(r, "map-tiles").apply { isDaemon = true } }

    val urlTemplate: String?
        get() = (System.getProperty("norritix.tile.url") ?: System.getenv("NORRITIX_TILE_URL"))?.takeIf { it.isNotBlank() }

    /**
     * Asks for one tile. Cheap and idempotent: called on every redraw while the tile is missing, it
     * starts at most one background load per tile (and one retry per [RETRY_MS] after a failure).
     */
    fun request(z: Int, x: Int, y: Int) {
        val template = urlTemplate ?: return
        val key = "$z/$x/$y"
        if (images.containsKey(key)) return
        val now = System.currentTimeMillis()
        val prev = asked.putIfAbsent(key, 0L)
        if (prev != null && (prev == 0L || now - prev < RETRY_MS || !asked.replace(key, prev, 0L))) return
        pool.execute {
            try {
                images[key] = load(template, z, x, y)
                asked.remove(key)
            } catch (e: Throwable) {
                Log.w("Tiles", "tile $key: ${e.message}")
                asked[key] = System.currentTimeMillis()
            }
        }
    }

    /** The cached PNG, or a download of it that is then cached. */
    private fun load(template: String, z: Int, x: Int, y: Int): ImageBitmap {
        val file = File(DesktopPlatform.cacheDir, "tiles/$z/$x/$y.png")
        if (!file.isFile || file.length() == 0L) {
            val url = template.replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y")
            val conn = URI(url).toURL().openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("User-Agent", "NorritixDesktop")
            val bytes = try {
                if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
                conn.inputStream.use { it.readBytes() }
            } finally { conn.disconnect() }
            file.parentFile.mkdirs()
            val tmp = File(file.parentFile, "$y.png.tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }
        return org.jetbrains.skia.Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap()
    }
}
