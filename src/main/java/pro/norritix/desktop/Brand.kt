/*
 * Central colour set. Theme-dependent entries are getters that read BrandTheme.current on every
 * access, so they follow palette changes, while the remaining entries are fixed constants.
 */
package pro.norritix.desktop

import androidx.compose.ui.graphics.Color

internal object Brand {
    val orange: Color get() = BrandTheme.current.base
    val yellow: Color get() = BrandTheme.current.light
    val yellowContrast: Color get() = BrandTheme.current.base
    val orangeDeep: Color get() = BrandTheme.current.deep
    val green: Color get() = BrandTheme.current.green
    val greenSoft: Color get() = BrandTheme.current.soft
    val chatMine: Color get() = BrandTheme.current.chatMine
    val chatMineLink: Color get() = BrandTheme.current.chatMineLink
    val onlineGreen = Color(0.10f, 0.74f, 0.20f)
    val onlineBlue = Color(0.20f, 0.55f, 0.95f)

    val dangerRed = Color(0.95f, 0.42f, 0.42f)
    val dangerRedDeep = Color(0.55f, 0.0f, 0.0f)
    val dangerRedText = Color(0.6f, 0.0f, 0.0f)

    val friendCard: Color get() = BrandTheme.current.friendItem
    val groupCard: Color get() = BrandTheme.current.groupItem

    // Stable per-sender hue from a djb2 hash of the code.
    fun senderColor(code: String?): Color {
        // Null and empty codes both hash the placeholder "?", so they share one colour.
        val seed = code?.takeIf { it.isNotEmpty() } ?: "?"
        var h = 5381uL
        for (b in seed.toByteArray()) {
            // ULong arithmetic wraps on overflow, so long codes keep mixing without error.
            h = (h * 33uL) xor (b.toUByte().toULong())
        }
        // The hash modulo 360 gives a hue of 0 to 359 degrees, and saturation and value are fixed,
        // so senders differ only in hue.
        val hue = (h % 360uL).toFloat()
        return Color.hsv(hue, 0.65f, 0.95f)
    }

    val surfacePanel = Color(0.12f, 0.12f, 0.12f)
    val surfaceDeep = Color(0.10f, 0.10f, 0.10f)
    val surfaceOverlay = Color(0.09f, 0.09f, 0.09f)
    val surfacePlaceholder = Color(0.18f, 0.18f, 0.18f)
    val surfaceMutedGrey = Color(0.55f, 0.55f, 0.55f)
}
