package pro.norritix.desktop

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

/**
 * The ring, the ringback and the meeting alarm: generated tones played in a loop on a daemon thread. Without a sound
 * device the loop stays silent and only waits for the next change.
 */
object ToneLoop {
    private val format = AudioFormat(16000f, 16, 1, true, false)
    /** (frequency in Hz, 0 = silence; length in ms), repeated. */
    private val RING = listOf(440.0 to 400, 480.0 to 400, 0.0 to 2000)
    /** Heard while my call rings there: 425 Hz, 1 s on, 4 s off. */
    private val RINGBACK = listOf(425.0 to 1000, 0.0 to 4000)
    private val ALARM = listOf(880.0 to 200, 0.0 to 150, 880.0 to 200, 0.0 to 150, 880.0 to 200, 0.0 to 1200)
    private val lock = Object()
    private var ringing = false
    private var alarming = false
    private var ringingBack = false
    private var player: Thread? = null

    fun install() = synchronized(lock) {
        if (player == null) player = thread(isDaemon = true, name = "tone-loop") { loop() }
    }

    fun ring() = change { ringing = true }
    fun stopRing() = change { ringing = false }
    fun ringback() = change { ringingBack = true }
    fun stopRingback() = change { ringingBack = false }
    fun alarm() = change { alarming = true }
    fun stopAlarm() = change { alarming = false }

    private fun change(set: () -> Unit) = synchronized(lock) { set(); lock.notifyAll() }

    /** The tone asked for now; the alarm wins over the ring, the ring over the ringback. */
    private fun wanted() = synchronized(lock) { if (alarming) ALARM else if (ringing) RING else if (ringingBack) RINGBACK else null }

    private fun loop() {
        while (true) {
            val tone = synchronized(lock) { while (wanted() == null) lock.wait(); wanted()!! }
            val line = runCatching { AudioSystem.getSourceDataLine(format).apply { open(format); start() } }.getOrNull()
            if (line == null) {
                synchronized(lock) { while (wanted() === tone) lock.wait() }
                continue
            }
            line.use {
                // Written in 100 ms pieces, so a stop is heard within about that long.
                while (wanted() === tone) for ((hz, ms) in tone) {
                    val data = pcm(hz, ms)
                    var off = 0
                    while (off < data.size && wanted() === tone) off += line.write(data, off, minOf(3200, data.size - off))
                }
                line.flush()
            }
        }
    }

    private fun pcm(hz: Double, ms: Int): ByteArray {
        val n = (format.sampleRate * ms / 1000).toInt()
        val out = ByteArray(n * 2)
        for (i in 0 until n) {
            val v = if (hz == 0.0) 0 else (sin(2 * PI * hz * i / format.sampleRate) * 6000).toInt()
            out[2 * i] = v.toByte()
            out[2 * i + 1] = (v shr 8).toByte()
        }
        return out
    }
}
