package pro.norritix.desktop

import dev.onvoid.webrtc.media.FourCC
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.video.VideoBufferConverter
import dev.onvoid.webrtc.media.video.VideoCapture
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Frames of the first camera, through webrtc-java's video capture; [latest] is the newest one. */
class Camera {
    @Volatile var latest: BufferedImage? = null
        private set
    private var capture: VideoCapture? = null

    /** Opens the first capture device; false when there is none or it cannot be opened. */
    fun start(): Boolean {
        if (capture != null) return true
        val device = runCatching { MediaDevices.getVideoCaptureDevices().firstOrNull() }.getOrNull() ?: return false
        return runCatching {
            val c = VideoCapture()
            c.setVideoCaptureDevice(device)
            // The largest mode up to 1280 pixels wide, if the device lists any.
            MediaDevices.getVideoCaptureCapabilities(device).filter { it.width <= 1280 }
                .maxByOrNull { it.width * it.height }?.let { c.setVideoCaptureCapability(it) }
            c.setVideoSink { frame -> latest = toImage(frame.buffer.width, frame.buffer.height) { VideoBufferConverter.convertFromI420(frame.buffer, it, FourCC.ARGB) } }
            c.start()
            capture = c
        }.isSuccess
    }

    fun stop() {
        capture?.let { runCatching { it.stop(); it.dispose() } }
        capture = null
    }

    /** libyuv "ARGB" is B,G,R,A in memory: little-endian ints of the form 0xAARRGGBB. */
    private fun toImage(w: Int, h: Int, fill: (ByteArray) -> Unit): BufferedImage {
        val bytes = ByteArray(w * h * 4).also(fill)
        val px = IntArray(w * h)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(px)
        return BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, w, h, px, 0, w) }
    }
}
