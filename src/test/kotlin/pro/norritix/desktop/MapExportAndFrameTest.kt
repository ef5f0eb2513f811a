/*
 * Unit checks of the map projection, media export naming and the I420-to-image converter. One
 * further test boots the engine to export a shared video. That test stops the engine and server in
 * finally, so a failed assertion does not leave them running.
 */
package pro.norritix.desktop

import dev.onvoid.webrtc.media.video.I420Buffer
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoFrameBuffer
import java.nio.ByteBuffer
import java.util.Base64
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import pro.norritix.shared.ChatStore
import pro.norritix.shared.Engine
import pro.norritix.shared.TestSupport
import pro.norritix.shared.until

class MapExportAndFrameTest {
    @Test fun mercatorRoundTrips() {
        // The points cover both hemispheres and a longitude near the -180 edge. Each projection
        // followed by its inverse must return the input within 1e-9.
        for ((lat, lon) in listOf(52.37 to 4.89, -33.86 to 151.2, 0.0 to -179.9)) {
            assertEquals(lat, yToLat(latToY(lat, MAP_ZOOM), MAP_ZOOM), 1e-9)
            assertEquals(lon, xToLon(lonToX(lon, MAP_ZOOM), MAP_ZOOM), 1e-9)
        }
    }

    @Test fun exportNamesAndMedia() {
        // A message with image data counts as media and is named as a photo.
        val photo = UiMessage("a", "", false, 0, imageBase64 = "AA==")
        assertTrue(photo.let(MediaExport::hasMedia))
        assertTrue(MediaExport.fileName(photo).startsWith("Norritix Photo "))
        // The slash in the document name becomes an underscore, so "a/b.txt" exports as "a_b.txt".
        assertEquals("a_b.txt", MediaExport.fileName(UiMessage("b", "", false, 0, docId = "d", docName = "a/b.txt")))
        // A video id of "pending" is not exported, and neither is any message flagged pending.
        assertFalse(MediaExport.hasMedia(UiMessage("c", "", false, 0, videoId = "pending")))
        assertFalse(MediaExport.hasMedia(photo.copy(pending = true)))
    }

    /** A video shared with its cover, as the engine stores it, exports as the video sent. */
    @Test fun sharedVideoExportsAsTheVideo() {
        val server = TestSupport.bootEngine()
        try {
            val video = Random.nextBytes(4096)
            val enc = Base64.getEncoder()
            // Shares random video bytes to f-bob with a random 64-byte cover. The engine stores
            // the share itself, so until waits for the stored message.
            UiState.shareVideo(listOf("f-bob"), enc.encodeToString(video), enc.encodeToString(Random.nextBytes(64)), "")
            until { ChatStore.load("f-bob").any { it.videoId != null } }
            // The !! turns a null result from prepare into a test failure.
            val file = runBlocking { MediaExport.prepare(UiState.toUi(ChatStore.load("f-bob").single())) }!!
            assertTrue(file.name.startsWith("Norritix Video ") && file.name.endsWith(".mp4"), file.name)
            // The exported file must hold exactly the video bytes, not the cover.
            assertContentEquals(video, file.readBytes())
        } finally { Engine.stop(); server.stop() }
    }

    /** A 2×2 I420 frame: Y 235 (white) / 16 (black), neutral chroma. */
    @Test fun frameConverterConvertsI420() {
        val buf = object : I420Buffer {
            // The Y plane is row-major with stride 2: row 0 is white then black, and row 1 is
            // black then white.
            override fun getDataY(): ByteBuffer = ByteBuffer.wrap(byteArrayOf(235.toByte(), 16, 16, 235.toByte()))
            // A U and a V of 128 carry no colour; one sample of each covers the whole 2×2 block.
            override fun getDataU(): ByteBuffer = ByteBuffer.wrap(byteArrayOf(128.toByte()))
            override fun getDataV(): ByteBuffer = ByteBuffer.wrap(byteArrayOf(128.toByte()))
            override fun getStrideY() = 2
            override fun getStrideU() = 1
            override fun getStrideV() = 1
            override fun getWidth() = 2
            override fun getHeight() = 2
            override fun toI420(): I420Buffer = this
            override fun cropAndScale(x: Int, y: Int, w: Int, h: Int, sw: Int, sh: Int): VideoFrameBuffer = this
            override fun retain() {}
            override fun release() {}
        }
        val img = FrameConverter().toImage(VideoFrame(buf, 0))
        // Alpha is masked off. Y 235 must map to pure white and Y 16 to pure black, the two ends
        // of video range.
        assertEquals(0xFFFFFF, img.getRGB(0, 0) and 0xFFFFFF)
        assertEquals(0x000000, img.getRGB(1, 0) and 0xFFFFFF)
        // The bottom-right pixel repeats the top-left white, which confirms the second row is read
        // with the Y stride.
        assertEquals(0xFFFFFF, img.getRGB(1, 1) and 0xFFFFFF)
    }
}
