package pro.norritix.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

internal class SystemPalette private constructor(val base: Color) {
    private val h: Float
    private val s: Float
    private val v: Float

    init {
        val hsv = java.awt.Color.RGBtoHSB((base.red * 255).toInt(), (base.green * 255).toInt(), (base.blue * 255).toInt(), null)
        h = hsv[0] * 360f; s = hsv[1]; v = hsv[2]
    }

    /**
     * Offsets like v + 0.23 or v + 0.45 can pass 1, and s + 0.05 can too, so both inputs are
     * clamped before Color.hsv.
     */
    private fun shade(sat: Float, bri: Float) = Color.hsv(h, sat.coerceIn(0f, 1f), bri.coerceIn(0f, 1f))

    // ── Theme shades: base lightened (same hue) ─────
    private val lightSat = s * 0.5f
    private val lightBri = v + 0.23f
    val light     = shade(lightSat, lightBri)                         // primary background
    val deep      = shade(minOf(1f, s + 0.05f), v * 0.70f)           // dark shade
    val soft      = shade(s * 0.47f, 0.84f)                          // soft shade
    val lightSoft = shade(s * 0.18f, 0.92f)                          // very light shade

    // ── Derived colors from same hue ─
    val green     = shade(lightSat * 0.82f, lightBri * 0.83f)
    val chatMine            = shade(s, v * 0.89f)                      // own message bubble
    val chatMineAttachment  = shade(s * 0.86f, v * 0.57f)
    val chatMineLink        = shade(s * 0.35f, v + 0.45f)

    // ── Contrast-safe text color on white (#FFFFFF) ─────────────────────────
    // Darkens base until contrast ratio >= 4.5 (WCAG AA) — guarantees readability.
    val onWhite: Color = run {
        var bri = v
        // Contrast against white is 1.05 / (L + 0.05), so reaching 4.5 needs luminance of about
        // 0.183 or less. The bri > 0.05 floor ends the loop even when the target is never met.
        while (1.05f / (shade(s, bri).luminance() + 0.05f) < 4.5f && bri > 0.05f) {
            bri -= 0.04f
        }
        shade(s, bri)
    }

    // ── Item colors (Friends / Groups) ──────────────────────────────────────
    // Same hue as the base, hue normalized to [0, 360)
    private fun itemShade(sat: Float, bri: Float): Color {
        val hh = (h % 360f + 360f) % 360f
        val ss = sat.coerceIn(0f, 1f)
        return Color.hsv(hh, ss, bri.coerceIn(0f, 1f))
    }

    val friendItem = itemShade(lightSat, lightBri)
    val groupItem  = itemShade(lightSat * 0.82f, lightBri * 0.83f)

    companion object {
        val norritixBlue = SystemPalette(parse("#0063A9")!!)

        private val cache = HashMap<String, SystemPalette>()
        // Keys are uppercased so "#0063a9" and "#0063A9" share one palette. Unparseable input
        // falls back to the default base and is cached under its own key.
        fun forHex(hex: String): SystemPalette =
            cache.getOrPut(hex.uppercase()) { SystemPalette(parse(hex) ?: norritixBlue.base) }

        // "Primary background" (light) and dark shades, derived from the
        // given base color.
        fun lightOf(base: Color) = SystemPalette(base).light
        fun deepOf(base: Color) = SystemPalette(base).deep

        fun parse(hex: String): Color? = runCatching {
            val h = hex.trim().removePrefix("#")
            // Only six hex digits are accepted. Short or alpha forms fail here, and runCatching
            // turns that into null.
            require(h.length == 6)
            val v = h.toLong(16)
            Color(((v shr 16) and 0xFF).toInt(), ((v shr 8) and 0xFF).toInt(), (v and 0xFF).toInt())
        }.getOrNull()

        fun hex(c: Color) = "#%02X%02X%02X".format(
            (c.red * 255).toInt(), (c.green * 255).toInt(), (c.blue * 255).toInt()
        )
    }
}
