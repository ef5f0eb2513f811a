package pro.norritix.desktop

import androidx.compose.ui.graphics.Color

/**
 * Colours for an on/off toggle in the header. When the brand colour is too dark against black,
 * the on state uses a white fill with brand-coloured ink; the off state uses a faint white fill
 * with gray ink.
 */
object HeaderToggle {
    /**
     * Shared by dim, fill and ink, so the contrast check tests the same alpha that is drawn.
     */
    const val ALPHA = .8f

    /** True when the brand colour at [ALPHA] over black has too little contrast with black. */
    val dim: Boolean
        get() = SurfaceInk.contrast(
            SurfaceInk.composite(Brand.orange, ALPHA, Color.Black),
            Color.Black
        ) < 1.5f

    /** Container fill of the toggle. */
    fun fill(on: Boolean): Color =
        if (on) {
            if (dim) Color.White else Brand.orange.copy(alpha = ALPHA)
        } else Color.White.copy(alpha = 0.08f)

    /** Content colour drawn on top of [fill]. */
    fun ink(on: Boolean): Color =
        if (on) {
            // Each ink pairs with its fill: orange on white when dim, otherwise onTint for the
            // same orange-at-ALPHA fill.
            if (dim) Brand.orange else SurfaceInk.onTint(Brand.orange, ALPHA)
        } else Color.Gray
}
