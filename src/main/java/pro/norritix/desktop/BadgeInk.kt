/*
 * Chooses black or white ink for badges by luminance contrast, judged against one background
 * colour or against samples from an image corner. Single values compare contrast ratios with white
 * and black, and sample arrays are put to a vote. cornerLuminances samples each bitmap once and
 * caches the cell averages in a lock-guarded weak map keyed by the bitmap.
 */
package pro.norritix.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.luminance
import java.util.WeakHashMap

internal object BadgeInk {
    private val cornerCache = WeakHashMap<ImageBitmap, FloatArray>()
    fun isDark(c: Color): Boolean = whiteWins(c.luminance())
    // Compares contrast against white and black, giving white a 1.5x bias.
    fun whiteWins(l: Float): Boolean {
        // Contrast ratios use the form (lighter+0.05)/(darker+0.05), with white at luminance 1.
        // For example, l=0.2 gives white 4.2 and black 5.0, and 5.0 < 6.3, so white wins.
        val white = (1.05f / (l + 0.05f))
        val black = ((l + 0.05f) / 0.05f)
        return black < white * 1.5f
    }
    fun whiteWins(samples: FloatArray): Boolean {
        var wins = 0
        for (s in samples) {
            if (whiteWins(s)) wins++
        }
        // Ties go to white, so 32 white-winning cells out of 64 returns true, and an empty array
        // also returns true.
        return wins * 2 >= samples.size
    }
    fun reads(ink: Color, samples: FloatArray): Boolean {
        if (samples.isEmpty()) return true
        val li = ink.luminance()
        var ok = 0
        for (s in samples) {
            if ((maxOf(li, s) + 0.05f) / (minOf(li, s) + 0.05f) >= 3f) ok++
        }
        // A strict majority of samples must reach 3:1 contrast, unlike the tie-inclusive vote
        // above.
        return ok * 2 > samples.size
    }
    fun card(bg: Color): Color =
        if (isDark(bg)) Color.White.copy(alpha = 0.85f) else Color.Black.copy(alpha = 0.55f)
    fun card(dark: Boolean): Color =
        if (dark) Color.White.copy(alpha = 0.85f) else Color.Black.copy(alpha = 0.55f)
    fun marker(bg: Color): Color = if (isDark(bg)) Color.White else Color.Black
    fun cornerIsDark(img: ImageBitmap, fallback: Color): Boolean =
        whiteWins(cornerLuminances(img, fallback))

    // Average luminance of an 8x8 grid over the top-right corner of the centered square, cached per image.
    fun cornerLuminances(img: ImageBitmap, fallback: Color): FloatArray {
        val cells = synchronized(cornerCache) {
            cornerCache.getOrPut(img) {
                val side = minOf(img.width, img.height)
                val ox = (img.width - side) / 2
                val oy = (img.height - side) / 2
                // The region is the right 28% and top 22% of the centered square. A 1000x800 image
                // gives side 800, x0 676, w 224 and h 176.
                val x0 = ox + (side * 0.72f).toInt()
                val w = (ox + side - x0).coerceAtLeast(1)
                val h = (side * 0.22f).toInt().coerceAtLeast(1)
                val px = IntArray(w * h)
                // A failed read caches an empty array, so later calls fall back to the fallback
                // colour's luminance.
                if (runCatching { img.readPixels(px, x0, oy, w, h) }.isFailure) return@getOrPut FloatArray(0)
                val n = 8
                FloatArray(n * n) { i ->
                    val cx = i % n
                    val cy = i / n
                    val xa = cx * w / n
                    val xb = maxOf(xa + 1, (cx + 1) * w / n)
                    val ya = cy * h / n
                    val yb = maxOf(ya + 1, (cy + 1) * h / n)
                    var sum = 0f
                    var count = 0
                    for (y in ya until minOf(yb, h)) for (x in xa until minOf(xb, w)) {
                        sum += Color(px[y * w + x]).luminance()
                        count++
                    }
                    if (count == 0) 0f else sum / count
                }
            }
        }
        return cells.takeIf { it.isNotEmpty() } ?: floatArrayOf(fallback.luminance())
    }
}
