package pro.norritix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import pro.norritix.shared.Log

/**
 * Desktop video renderer.
 *
 * A [VideoTrackSink] converts each incoming frame to a [BufferedImage] and stashes the newest one; a
 * fixed-rate ticker turns the latest image into an [ImageBitmap] to draw, at most once every 16 ms,
 * rather than on every incoming frame. [contentScale] lets a caller keep the full frame visible instead
 * of cropping. [placeholder] shows until the first frame arrives (a track may carry none).
 */
@Composable
fun VideoView(track: VideoTrack, mirror: Boolean = false, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop,
              placeholder: @Composable () -> Unit = {}) {
    val bitmap = rememberVideoFrame(track)
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        if (bitmap == null) placeholder()
        bitmap?.let {
            // A -1 horizontal scale mirrors the image around its centre.
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().scale(if (mirror) -1f else 1f, 1f),
                contentScale = contentScale,
                filterQuality = FilterQuality.High,
            )
        }
    }
}

/** Subscribes to [track] and exposes the most recent frame as a Compose [ImageBitmap] (null until one arrives). */
@Composable
fun rememberVideoFrame(track: VideoTrack): ImageBitmap? {
    // Keyed on track: switching tracks clears the old frame to null and restarts the counter.
    val frame = remember(track) { mutableStateOf<ImageBitmap?>(null) }
    val latestImage = remember(track) { AtomicReference<BufferedImage?>(null) }
    val version = remember(track) { AtomicInteger(0) }

    DisposableEffect(track) {
        val converter = FrameConverter()
        val sink = VideoTrackSink { videoFrame ->
            // Conversion failures are logged, never thrown back into the sink callback.
            runCatching { converter.toImage(videoFrame) }
                .onSuccess {
                    latestImage.set(it) // just stash the newest frame; the ticker below renders it at a capped fps
                    // Incrementing after set() keeps this ordering; swapping the two lines could
                    // leave a newer frame undrawn until another arrives.
                    version.incrementAndGet()
                }
                .onFailure { Log.w("VideoView", "frame conversion failed: ${it.message}") }
        }
        track.addSink(sink)
        onDispose { runCatching { track.removeSink(sink) } }
    }

    // Draw-loop ticker: converts to a Compose ImageBitmap only when a newer frame has arrived,
    // at most once per tick.
    LaunchedEffect(track) {
        // -1 never equals a counter value, so the first stashed frame always renders.
        var shown = -1
        while (true) {
            // Version is read before the image: the sink stores the image before bumping the
            // version, so this image is at least as new as v, and a frame landing in between still
            // triggers another render next tick.
            val v = version.get()
            if (v != shown) {
                latestImage.get()?.let {
                    frame.value = it.toComposeImageBitmap()
                    // shown only advances once an image exists, so ticks before the first frame
                    // keep retrying.
                    shown = v
                }
            }
            // The loop ends when the effect is cancelled, which happens at this suspension point.
            delay(16) // ~60 fps render-loop cap
        }
    }
    return frame.value
}
