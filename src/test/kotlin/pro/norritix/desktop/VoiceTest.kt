package pro.norritix.desktop

import java.util.Base64
import java.util.UUID
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.TestInstance
import pro.norritix.shared.ChatManager
import pro.norritix.shared.ChatStore
import pro.norritix.shared.Engine
import pro.norritix.shared.Identity
import pro.norritix.shared.TestPeer
import pro.norritix.shared.TestSupport

/** A recorded voice message is MP3-encoded and reaches the peer's chat with its duration. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class VoiceTest {
    private val server = TestSupport.boot()
    private val peer = TestPeer(server.url, name = "Bea").apply { register(); connect() }

    init {
        Identity.create(UUID.randomUUID().toString(), "Ada")
        Engine.start()
    }

    @Test fun recordedVoiceArrivesWithItsDuration() {
        // 1.5 s of a 440 Hz tone stands in for the microphone's line.
        val format = AudioFormat(16_000f, 16, 1, true, false)
        val pcm = ByteArray(48_000).also { b ->
            for (i in 0 until 24_000) (8000 * sin(i * 2 * Math.PI * 440 / 16_000)).toInt().let { b[2 * i] = it.toByte(); b[2 * i + 1] = (it shr 8).toByte() }
        }
        val (b64, secs) = VoiceRecorder(AudioInputStream(pcm.inputStream(), format, 24_000)).finish()!!
        assertEquals(1.5, secs, 1e-9)
        ChatManager.startChat(peer.id, "Bea")
        ChatManager.sendVoice(b64, secs)
        val m = ChatStore.fromJson(peer.next("chat.msg").data.getJSONObject("msg"))
        assertEquals(1.5, m.audioDuration)
        // The MP3 decodes back to about 1.5 s of 16 kHz audio (the codec adds a few frames).
        val clip = decodeMp3(Base64.getDecoder().decode(m.audioBase64))
        assertEquals(16_000f, clip.format.sampleRate)
        assertEquals(1.5, clip.frameLength / 16_000.0, 0.15)
        Engine.stop()
        server.stop()
    }
}
