package pro.norritix.shared

import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.platform.WindowUtils
import java.awt.Dialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Robot
import java.awt.Window
import java.awt.image.BufferedImage

/**
 * What can be shared as a screen: the screens and the visible titled windows. On Windows those are the desktop's
 * top-level windows; elsewhere the app's own (AWT cannot list other apps' windows on Linux). A window's id is its
 * native handle, as ShareFrame reads it. Nothing here throws when headless: lists are empty and captures null.
 */
object DesktopSources {
    /** A screen (id = device index) or a window (id = its native handle). */
    data class Source(val id: Long, val title: String, val isWindow: Boolean)

    private const val THUMB_WIDTH = 320

    private fun devices() = if (GraphicsEnvironment.isHeadless()) emptyArray()
    else runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices }.getOrDefault(emptyArray())

    /** Native handle, title and a reader of the current bounds of each shareable window. */
    private fun titled(): List<Triple<Long, String, () -> Rectangle>> = when {
        GraphicsEnvironment.isHeadless() -> emptyList()
        Platform.isWindows() -> WindowUtils.getAllWindows(true).filter { it.title.isNotBlank() }
            .map { w -> Triple(Pointer.nativeValue(w.hwnd.pointer), w.title) { w.locAndSize } }
        else -> Window.getWindows().filter { it.isShowing }.mapNotNull { w ->
            val title = ((w as? Frame)?.title ?: (w as? Dialog)?.title)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            runCatching { Native.getWindowID(w) }.getOrNull()?.let { Triple(it, title) { Rectangle(w.locationOnScreen, w.size) } }
        }
    }

    fun screens(): List<Source> = devices().mapIndexed { i, _ -> Source(i.toLong(), L("Screen {0}", i + 1), false) }

    fun windows(): List<Source> = titled().map { (id, title) -> Source(id, title, true) }

    /** Where [src] is on the desktop, or null when it is gone. */
    fun bounds(src: Source): Rectangle? = runCatching {
        if (!src.isWindow) devices().getOrNull(src.id.toInt())?.defaultConfiguration?.bounds
        else titled().firstOrNull { it.first == src.id }?.third?.invoke()
    }.getOrNull()

    /** A capture of [src] about 320 px wide, or null when it cannot be captured. */
    fun thumbnail(src: Source): BufferedImage? = runCatching {
        val r = bounds(src)?.takeIf { it.width > 0 && it.height > 0 } ?: return null
        val shot = Robot().createScreenCapture(r)
        val h = maxOf(1, r.height * THUMB_WIDTH / r.width)
        BufferedImage(THUMB_WIDTH, h, BufferedImage.TYPE_INT_RGB).also { out ->
            val g = out.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.drawImage(shot, 0, 0, THUMB_WIDTH, h, null)
            g.dispose()
        }
    }.onFailure { Log.w("DesktopSources", "capture of ${src.title} failed: $it") }.getOrNull()
}
