package pro.norritix.shared

import java.awt.Dialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Robot
import java.awt.Window
import java.awt.image.BufferedImage

/**
 * What can be shared as a screen: the screens, and the app's own visible windows (AWT cannot list other
 * apps' windows on Linux). Nothing here throws when headless: lists are empty and captures null.
 */
object DesktopSources {
    /** A screen (id = device index) or a window (id = its identity hash). */
    data class Source(val id: Long, val title: String, val isWindow: Boolean)

    private const val THUMB_WIDTH = 320

    private fun devices() = if (GraphicsEnvironment.isHeadless()) emptyArray()
    else runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices }.getOrDefault(emptyArray())

    private fun titled(): List<Pair<Window, String>> = if (GraphicsEnvironment.isHeadless()) emptyList()
    else Window.getWindows().filter { it.isShowing }.mapNotNull { w ->
        ((w as? Frame)?.title ?: (w as? Dialog)?.title)?.takeIf { it.isNotBlank() }?.let { w to it }
    }

    fun screens(): List<Source> = devices().mapIndexed { i, _ -> Source(i.toLong(), L("Screen {0}", i + 1), false) }

    fun windows(): List<Source> = titled().map { (w, title) -> Source(System.identityHashCode(w).toLong(), title, true) }

    /** Where [src] is on the desktop, or null when it is gone. */
    fun bounds(src: Source): Rectangle? = runCatching {
        if (!src.isWindow) devices().getOrNull(src.id.toInt())?.defaultConfiguration?.bounds
        else titled().firstOrNull { System.identityHashCode(it.first).toLong() == src.id }?.first
            ?.let { Rectangle(it.locationOnScreen, it.size) }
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
