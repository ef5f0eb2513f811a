package pro.norritix.desktop

import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

const val TILE = 256

/**
 * The world is 256 × 2^z pixels wide, so zoom 16 gives 16,777,216. A z above 30 overflows the Int
 * shift.
 */
fun worldSize(z: Int): Double = TILE * (1 shl z).toDouble()
fun lonToX(lon: Double, z: Int): Double = (lon + 180.0) / 360.0 * worldSize(z)
fun latToY(lat: Double, z: Int): Double {
    val rad = Math.toRadians(lat)
    // In Mercator, y grows southward and the equator maps to worldSize/2. ±90° has no finite y.
    return (1 - ln(tan(rad) + 1 / cos(rad)) / PI) / 2 * worldSize(z)
}
fun xToLon(x: Double, z: Int): Double = x / worldSize(z) * 360.0 - 180.0
/**
 * This is the inverse of latToY, as xToLon is of lonToX.
 */
fun yToLat(y: Double, z: Int): Double =
    Math.toDegrees(atan(sinh(PI - 2 * PI * y / worldSize(z))))

private const val DARK_SCALE = 0.66f

private const val DARK_LIFT = 44f

/**
 * Inverse la luminance des tuiles en gardant la teinte, puis les atténue
 * (× DARK_SCALE) et les relève (+ DARK_LIFT, un peu plus sur le bleu) pour le thème nuit.
 */
val DarkTiles: ColorFilter = ColorFilter.colorMatrix(
    ColorMatrix(
        floatArrayOf(
            0.37884003f, -0.94380003f, -0.09504f, 0f, 212.3f,
            -0.28116f, -0.2838f, -0.09504f, 0f, 212.3f,
            -0.28116f, -0.94380003f, 0.56496f, 0f, 220.3f,
            0f, 0f, 0f, 1f, 0f,
        ),
    ),
)

/**
 * Filter the map applies to its tiles: the night filter while the ground the map sits on is dark,
 * nothing on a light ground. A getter, so it follows the theme's surface.
 */
@get:JvmName("darkTilesForTheme")
val darkTiles: ColorFilter? get() = if (BadgeInk.isDark(Brand.surfaceOverlay)) DarkTiles else null
