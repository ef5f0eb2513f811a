package pro.norritix.desktop

import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.video.VideoCapture
import java.awt.image.BufferedImage

/** Frames of the first camera, through webrtc-java's video capture; [latest] is the newest one. */
class Camera {
    @Volatile var latest: BufferedImage? = null
        private set
    private var capture: VideoCapture? = null
    private val converter = FrameConverter()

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
            c.setVideoSink { frame -> latest = converter.toImage(frame) }
            c.start()
            capture = c
        }.isSuccess
    }

    fun stop() {
        capture?.let { runCatching { it.stop(); it.dispose() } }
        capture = null
    }
}
