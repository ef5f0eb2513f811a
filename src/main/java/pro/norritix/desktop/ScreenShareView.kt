/*
 * Shows a WebRTC screen-share track as a bitmap that the user can zoom and pan with the mouse. Two
 * state values, scale and pan, are read by the Image's graphics layer and written by wheel, drag
 * and double-click handlers on a transparent overlay. The local functions clamp and zoomAt close
 * over that state, so every gesture path keeps the same bounds. The sizes those bounds need are
 * computed from the box constraints and the frame size on each layout pass.
 */
package pro.norritix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale

import dev.onvoid.webrtc.media.video.VideoTrack

import kotlin.math.max
import kotlin.math.pow

/**
 * Vue zoomable/déplaçable d'un partage d'écran. Zoom CONTINU (pas seulement
 * 2×) : molette à l'endroit du curseur, double-clic pour basculer x1/x2.5, glisser
 * quand zoomé. La transformation s'applique via `graphicsLayer` (GPU, fluide),
 * ancrée au centre. L'Image est superposée, les gestes sur un Box transparent qui
 * consomme les événements.
 */
private const val MIN_ZOOM = 1f
private const val MAX_ZOOM = 4f
private const val DOUBLE_CLICK_ZOOM = 2.5f
/**
 * Factor per wheel notch: one notch up multiplies the scale by 1.15, and three notches down divide
 * it by 1.15³, about 1.52.
 */
private const val WHEEL_STEP = 1.15f

@Composable
fun ZoomableVideoView(
    track: VideoTrack,
    modifier: Modifier = Modifier,
) {
    val frame = rememberVideoFrame(track)
    // Keyed on track, so switching tracks starts again at 1× with no pan.
    var scale by remember(track) { mutableFloatStateOf(1f) }
    var pan by remember(track) { mutableStateOf(Offset.Zero) }

    // Keyed on frame size, not on the frame, so new frames at the same resolution keep the zoom. A
    // resolution change resets the zoom because the old pan bounds no longer fit.
    LaunchedEffect(frame?.width, frame?.height) { scale = 1f; pan = Offset.Zero }

    // Borne le déplacement pour que le contenu zoomé ne sorte jamais du cadre.
    fun clamp(p: Offset, s: Float, boxW: Float, boxH: Float, fitW: Float, fitH: Float): Offset {
        // The limit is half of how far the scaled, fitted image overhangs the box. Example: a
        // fitted width of 800 in a 1000-wide box at scale 1.5 gives (1200 - 1000) / 2 = 100. At
        // scale 1 the overhang is negative, so max() pins it to 0.
        val maxX = max(0f, (fitW * s - boxW) / 2f)
        val maxY = max(0f, (fitH * s - boxH) / 2f)
        return Offset(p.x.coerceIn(-maxX, maxX), p.y.coerceIn(-maxY, maxY))
    }

    // Zoome à `newScale`, l'ancre restant immobile (recalcul du `pan`).
    fun zoomAt(
        center: Offset, fitW: Float, fitH: Float, boxW: Float, boxH: Float,
        anchor: Offset, newScale: Float,
    ) {
        val s = newScale.coerceIn(MIN_ZOOM, MAX_ZOOM)
        // Near 1× the pan is dropped rather than clamped, so float drift from repeated wheel steps
        // leaves no offset.
        pan = if (s <= 1.01f) {
            Offset.Zero
        } else {
            // The layer scales about the box centre, so a content point at offset c from the
            // centre is drawn at c*scale + pan. Solving for the pan that keeps anchor - center in
            // place gives this line. Example: scale 1, pan 0, anchor 100 px right of centre, new
            // scale 2 gives pan = -100*2 + 100 = -100.
            clamp((pan - (anchor - center)) * (s / scale) + (anchor - center), s, boxW, boxH, fitW, fitH)
        }
        // This is assigned after pan because the line above divides by the old scale.
        scale = s
    }

    BoxWithConstraints(modifier.background(Color.Black).clipToBounds()) {
        val boxW = constraints.maxWidth.toFloat()
        val boxH = constraints.maxHeight.toFloat()
        val center = Offset(boxW / 2f, boxH / 2f)
        val videoW = frame?.width?.toFloat() ?: 0f
        val videoH = frame?.height?.toFloat() ?: 0f
        // Matches ContentScale.Fit: the smaller ratio wins. Example: 1920×1080 in a 1000×1000 box
        // gives fitW = 1000 and fitH = 562.5. When there is no frame, the box size is used
        // instead.
        val fit = if (videoW > 0f && videoH > 0f)
            minOf(boxW / videoW, boxH / videoH) else 1f
        val fitW = if (videoW > 0f) videoW * fit else boxW
        val fitH = if (videoH > 0f) videoH * fit else boxH

        if (frame != null) {
            Image(
                bitmap = frame,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = scale; scaleY = scale
                        translationX = pan.x; translationY = pan.y
                    },
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.High,
            )
        }

        // Couche de gestes transparente et plein cadre (capture souris + zoom).
        Box(
            Modifier
                .fillMaxSize()
                // Molette souris : zoome progressivement autour du curseur.
                .pointerInput(fitW, fitH, boxW, boxH) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            if (event.type == PointerEventType.Scroll) {
                                val change = event.changes.firstOrNull() ?: continue
                                val dy = change.scrollDelta.y
                                if (dy != 0f) {
                                    // Molette vers le haut (dy < 0) agrandit.
                                    val newScale = scale * WHEEL_STEP.toDouble()
                                        .pow((-dy).toDouble()).toFloat()
                                    zoomAt(center, fitW, fitH, boxW, boxH, change.position, newScale)
                                    change.consume()
                                }
                            }
                        }
                    }
                }
                // Glisser pour déplacer (seulement quand zoomé).
                .pointerInput(fitW, fitH, boxW, boxH) {
                    detectDragGestures(
                        onDrag = { change, drag ->
                            if (scale > 1.01f) {
                                pan = clamp(pan + drag, scale, boxW, boxH, fitW, fitH)
                                change.consume()
                            }
                        },
                    )
                }
                // Double-clic : bascule entre x1 et x2.5.
                .pointerInput(fitW, fitH, boxW, boxH) {
                    detectTapGestures(
                        onDoubleTap = { anchor ->
                            if (scale > 1.01f) {
                                scale = 1f; pan = Offset.Zero
                            } else {
                                zoomAt(center, fitW, fitH, boxW, boxH, anchor, DOUBLE_CLICK_ZOOM)
                            }
                        },
                    )
                },
        )
    }
}
