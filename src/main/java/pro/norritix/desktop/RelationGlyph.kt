/*
 * Draws the relation-state icon, choosing between two renderings from the shared Wording.useFriend
 * flag: a filled or slashed outline heart, or a handshake glyph drawn on a Canvas. The handshake
 * is one even-odd SVG path, scaled to the canvas height and centred horizontally, then overlaid
 * with a state mark for NONE and PENDING. Marks are drawn by first clearing a wider band with
 * BlendMode.Clear and then painting a narrower stroke on top, which relies on the canvas being
 * composited offscreen. The optional shadow is the same glyph drawn again underneath, darkened and
 * shifted down.
 */
package pro.norritix.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pro.norritix.shared.Wording

// L’icône « Amitié » : la poignée des deux avatars + le symbole d’état
// (aucun / pending / linked). La forme est un path SVG, peint en couleur unie ici.

/** La poignée : le path (cornes comprises), espace 1208×1302. */
private const val HANDS_D = "M 219,733 L 260,334 C 263,298 311,297 318,330 " +
    "L 319,342 L 587,342 C 674,283 767,284 850,337 C 876,355 902,348 936,344 " +
    "L 936,332 C 935,296 988,294 995,327 L 1037,724 C 1041,741 1029,756 1013,756 " +
    "L 972,756 C 976,829 909,894 833,878 C 827,948 751,996 691,965 " +
    "L 659,950 C 628,1042 525,1070 454,1005 L 229,760 C 221,752 217,744 219,733 Z " +
    "M 311,402 L 280,729 L 496,965 C 522,991 565,984 588,957 C 613,928 608,899 588,878 " +
    "L 567,855 C 538,825 584,792 607,822 L 681,898 C 707,924 739,919 762,897 " +
    "C 785,874 775,842 755,820 L 684,750 C 654,720 695,682 721,706 L 815,803 " +
    "C 841,830 879,827 900,804 C 921,781 915,752 895,731 L 731,562 C 702,532 666,531 637,558 " +
    "L 580,616 C 539,657 482,652 445,626 C 397,594 390,539 419,492 C 439,462 481,426 509,402 Z " +
    "M 933,405 C 889,411 856,414 817,388 C 749,344 674,351 619,392 " +
    "C 578,421 498,488 469,523 C 451,544 458,568 478,582 C 497,595 521,591 538,574 " +
    "L 595,517 C 649,463 719,466 774,519 L 947,696 L 974,696 Z"

/**
 * Width and height of the coordinate space that HANDS_D and the marks are written in; only the
 * height sets the scale, and the width is used to centre the glyph.
 */
private const val CANVAS_W = 1208f
private const val CANVAS_H = 1302f

/** Glyphe d'état d'une relation : cœur (mode « ami ») ou poignée de main. */
@Composable
fun RelationGlyph(
    symbol: RelationSymbol,
    size: Dp,
    tint: Color,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    shadow: Boolean = false,
    handshakeTint: Color = RelationGlyphColors.linked(),
) {
    if (Wording.useFriend) {
        if (symbol == RelationSymbol.NONE) {
            Box(modifier, contentAlignment = Alignment.TopStart) {
                SlashedHeart(size, tint)
            }
        } else {
            Icon(
                imageVector = Icons.Filled.Favorite,
                contentDescription = contentDescription,
                modifier = modifier.size(size),
                tint = tint,
            )
        }
    } else {
        // Cadre agrandi autour de la poignée (1,2 × la taille + 6 dp).
        val frame = size * 1.2f + 6.dp
        // For size 20.dp the frame is 20 × 1.2 + 6 = 30.dp, and both handshake layers fill this
        // frame and are centred in it.
        Box(modifier.size(frame), contentAlignment = Alignment.Center) {
            // The shadow is composed first, so the main glyph drawn after it in the same Box
            // paints on top and only the shadow's 1 dp downward offset shows.
            if (shadow) {
                Handshake(symbol, frame, Modifier.offset(y = 1.dp), shadow = true, tint = handshakeTint)
            }
            Handshake(symbol, frame, tint = handshakeTint)
        }
    }
}

@Composable
private fun Handshake(
    symbol: RelationSymbol,
    side: Dp,
    modifier: Modifier = Modifier,
    shadow: Boolean = false,
    tint: Color = RelationGlyphColors.linked(),
) {
    // Le path se construit via PathParser (vecteurs/paths multiplateformes) ; en EvenOdd
    // il remplit seul le cadre percé (cornes + œil) sans tampon opaque ni coutures.
    val hands = remember {
        // Parsed once per call site thanks to remember, since HANDS_D never changes.
        PathParser().parsePathString(HANDS_D).toPath().apply { fillType = PathFillType.EvenOdd }
    }
    val dark = Color.Black.copy(alpha = 0.35f)
    // linked → la couleur de l'amitié | pending → gris | none → blanc
    val hand = when {
        // The shadow overrides every state, so both the hand and the mark come out as 35 % black.
        shadow -> dark
        symbol == RelationSymbol.LINKED -> tint
        symbol == RelationSymbol.PENDING -> RelationGlyphColors.grey
        else -> Color.White
    }
    val mark = when {
        shadow -> dark
        // Only PENDING paints its mark in the tint; the NONE slash is white (or dark for the
        // shadow), and LINKED draws no mark.
        symbol == RelationSymbol.PENDING -> tint
        else -> Color.White
    }
    // pending : tout livré en fondu partiel (surcouche) pour laisser transparaître le fond
    val appearAlpha = if (symbol == RelationSymbol.PENDING) 0.5f else 1f
    Canvas(
        modifier.size(side).graphicsLayer {
            // Offscreen compositing gives the canvas its own layer, so the BlendMode.Clear draws
            // below cut holes into the glyph only, not into whatever lies behind it. The layer
            // alpha then fades the whole result uniformly.
            compositingStrategy = CompositingStrategy.Offscreen
            alpha = appearAlpha
        },
    ) {
        // Example: a canvas 130.2 px square gives sc = 0.1, so the glyph is 120.8 px wide and offx
        // = (130.2 − 120.8) / 2 = 4.7 px.
        val sc = size.height / CANVAS_H
        val offx = (size.width - CANVAS_W * sc) / 2f
        // At density 1 with sc = 0.1, r = 2 / 0.1 = 20 SVG units.
        val r = 2.dp.toPx() / sc // surépaisseur de 2 dp d'écran, rapportée à l'espace SVG
        withTransform({
            translate(offx, 0f)
            scale(sc, sc, Offset.Zero)
        }) {
            drawPath(hands, hand)
            when (symbol) {
                // A diagonal slash from top-left to bottom-right; knockout 100 against width 60
                // leaves a cleared gap of 20 units on each side of the line.
                RelationSymbol.NONE -> stroke(
                    mark,
                    Path().apply { moveTo(220f, 270f); lineTo(1040f, 1070f) },
                    knockout = 100f,
                    width = 60f,
                )

                RelationSymbol.PENDING -> {
                    // Both widths grow by r, so the 20-unit gap on each side stays fixed while the
                    // line itself thickens by 2 dp on screen.
                    stroke(
                        mark,
                        Path().apply {
                            moveTo(425f, 515f)
                            cubicTo(425f, 268f, 830f, 268f, 830f, 515f)
                            cubicTo(830f, 658f, 628f, 668f, 628f, 805f)
                        },
                        knockout = 100f + r,
                        width = 60f + r,
                    )
                    val dot = Offset(628f, 1005f)
                    // The dot follows the same clear-then-paint pattern as stroke: a hole of
                    // diameter 100 + r, then a filled disc of diameter 60 + r at the same centre.
                    drawCircle(Color.Black, (100f + r) / 2f, dot, blendMode = BlendMode.Clear)
                    drawCircle(mark, (60f + r) / 2f, dot)
                }

                // LINKED shows the bare handshake in the tint, with no overlay.
                RelationSymbol.LINKED -> Unit
            }
        }
    }
}

/** Cœur contour barré. */
@Composable
fun SlashedHeart(size: Dp, tint: Color = Color.White) {
    // The bar's layout width equals size and its rotation happens only at draw time, so this Box
    // still centres it. Its ends then sit about 0.35 × size from the centre along each axis.
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Icon(
            imageVector = Icons.Filled.FavoriteBorder,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            tint = tint,
        )
        // Barre diagonale, centrée SUR le cœur.
        Box(
            Modifier
                .width(size)
                .height(2.dp)
                .rotate(45f)
                .clip(RoundedCornerShape(1.dp))
                .background(tint),
        )
    }
}

/** Efface un trait plus épais (knockout) puis trace le trait couleur par-dessus. */
private fun DrawScope.stroke(color: Color, path: Path, knockout: Float, width: Float) {
    // Round caps on the knockout stroke make the cleared band extend past both ends of the
    // coloured line by the same half-width difference as along its sides.
    drawPath(path, Color.Black, style = Stroke(width = knockout, cap = StrokeCap.Round), blendMode = BlendMode.Clear)
    drawPath(path, color, style = Stroke(width = width, cap = StrokeCap.Round))
}
