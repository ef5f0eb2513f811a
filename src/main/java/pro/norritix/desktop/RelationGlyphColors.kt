package pro.norritix.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Couleurs des glyphes de relation : [linked] choisit une teinte lisible sur le fond
 * [ground] (teinte claire sur fond sombre, teinte foncée sinon, repli blanc/noir),
 * [pending] délègue à [SurfaceInk.accent].
 */
object RelationGlyphColors {
    val logoBlue: Color = Color(0xFF324D9B)

    /**
     * The ground colour is reduced to its luminance in a one-element array for the overload.
     */
    fun linked(base: Color = Brand.orange, light: Color = Brand.yellow, ground: Color = Color.Black): Color =
        linked(base, light, floatArrayOf(ground.luminance()))

    fun linked(base: Color, light: Color, ground: FloatArray): Color {
        // When white wins on this ground, the light tint is used; otherwise a deep shade of the
        // base colour.
        val dark = BadgeInk.whiteWins(ground)
        val tint = if (dark) light else SystemPalette.deepOf(base)
        // If the chosen tint fails the readability check, it falls back to plain white or black.
        return if (BadgeInk.reads(tint, ground)) tint
        else if (dark) Color.White else Color.Black
    }

    fun pending(base: Color = Brand.orange, light: Color = Brand.yellow, ground: Color = Color.Black): Color =
        SurfaceInk.accent(base, light, ground)

    val grey: Color = Color(0xFFAAAAAA)
}
