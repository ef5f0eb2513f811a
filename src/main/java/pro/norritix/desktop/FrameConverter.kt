package pro.norritix.desktop

import dev.onvoid.webrtc.media.video.VideoFrame
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer

/** Turns WebRTC video frames (any buffer, read as I420) into RGB [BufferedImage]s. */
class FrameConverter {
    private var y = ByteArray(0)
    private var u = ByteArray(0)
    private var v = ByteArray(0)

    /** A new image of [frame], converted with BT.601 limited-range YUV → RGB. */
    fun toImage(frame: VideoFrame): BufferedImage {
        val i420 = frame.buffer.toI420()
        try {
            val w = i420.width
            val h = i420.height
            y = copy(i420.dataY, y); u = copy(i420.dataU, u); v = copy(i420.dataV, v)
            val sy = i420.strideY; val su = i420.strideU; val sv = i420.strideV
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val px = (img.raster.dataBuffer as DataBufferInt).data
            for (row in 0 until h) {
                val cr = row / 2
                for (col in 0 until w) {
                    val c = 298 * ((y[row * sy + col].toInt() and 0xFF) - 16)
                    val d = (u[cr * su + col / 2].toInt() and 0xFF) - 128
                    val e = (v[cr * sv + col / 2].toInt() and 0xFF) - 128
                    val r = clamp((c + 409 * e + 128) shr 8)
                    val g = clamp((c - 100 * d - 208 * e + 128) shr 8)
                    val b = clamp((c + 516 * d + 128) shr 8)
                    px[row * w + col] = (r shl 16) or (g shl 8) or b
                }
            }
            return img
        } finally {
            // toI420 hands out a new reference unless the buffer already was I420.
            if (i420 !== frame.buffer) i420.release()
        }
    }

    private fun clamp(x: Int) = if (x < 0) 0 else if (x > 255) 255 else x

    /** The plane's bytes in [into] (reused when large enough). */
    private fun copy(plane: ByteBuffer, into: ByteArray): ByteArray {
        val p = plane.duplicate().apply { rewind() }
        val out = if (into.size >= p.remaining()) into else ByteArray(p.remaining())
        p.get(out, 0, p.remaining())
        return out
    }
}
