package pro.norritix.desktop

import de.sciss.jump3r.lowlevel.LameEncoder
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.TargetDataLine

/**
 * Dev harness: checks the media stack on this machine — webrtc-java device listing and
 * peer connection, mp3 encoding, camera frames and the javax.sound mic line.
 */
fun main() {
    // PEERS_VIDEO=<path>: probe the profile-video pipeline on a real file.
    System.getenv("PEERS_VIDEO")?.let { path ->
        val f = java.io.File(path)
        println("video ${f.name}: ${f.length() / 1024} KB, duration ${ProfileVideo.durationSeconds(f)} s")
        val poster = ProfileVideo.poster(f, 0.5)
        println("poster: " + (poster?.let { "${it.width}x${it.height}" } ?: "FAILED"))
        // A null prepared result means the file was rejected, and err holds the reason.
        val (prepared, err) = ProfileVideo.prepare(f)
        println("prepare: " + (prepared?.let { "ok, video ${it.videoBase64.length / 1024} KB b64, cover ${it.coverBase64.length / 1024} KB b64" } ?: "rejected: $err"))
        // save the poster so a human can eyeball it
        if (poster != null) javax.imageio.ImageIO.write(poster, "png", java.io.File(System.getProperty("java.io.tmpdir"), "peers-poster.png"))
    }
    // PEERS_SHARE=1: probe screen enumeration + thumbnails (saves the first screen and window as PNG).
    if (System.getenv("PEERS_SHARE") != null) {
        val screens = pro.norritix.shared.DesktopSources.screens()
        val windows = pro.norritix.shared.DesktopSources.windows()
        println("share: ${screens.size} screen(s): ${screens.joinToString { "${it.id}='${it.title}'" }}")
        println("share: ${windows.size} window(s): ${windows.take(12).joinToString { "${it.id}='${it.title.take(30)}'" }}")
        // listOfNotNull skips an absent screen or window, so empty lists simply produce no
        // thumbnails.
        for (src in listOfNotNull(screens.firstOrNull(), windows.firstOrNull())) {
            val t = pro.norritix.shared.DesktopSources.thumbnail(src)
            val file = java.io.File(System.getProperty("java.io.tmpdir"), "peers-share-${if (src.isWindow) "window" else "screen"}.png")
            if (t != null) javax.imageio.ImageIO.write(t, "png", file)
            println("share: thumbnail of '${src.title.take(30)}' → ${t?.let { "${it.width}x${it.height} ($file)" } ?: "FAILED"}")
        }
    }
    // 1. WebRTC: cameras & mic devices via webrtc-java's own device manager.
    try {
        println("cameras: " + MediaDevices.getVideoCaptureDevices().joinToString { it.name }.ifEmpty { "none" })
        println("mics (webrtc): " + MediaDevices.getAudioCaptureDevices().joinToString { it.name }.ifEmpty { "none" })
    } catch (e: Throwable) {
        println("webrtc-java natives FAILED: $e")
    }

    // 2. MP3 encode: 1 s of silence.
    val fmt = AudioFormat(16000f, 16, 1, true, false)
    val enc = LameEncoder(fmt, 32, 3, 5, false)
    // 16000 samples/s × 2 bytes × 1 channel = 32000 bytes, which is one second of zeroed PCM.
    val pcm = ByteArray(32000)
    val out = java.io.ByteArrayOutputStream()
    val buf = ByteArray(enc.mP3BufferSize)
    var off = 0
    while (off < pcm.size) {
        // Each call gets at most pcmBufferSize bytes. buf is sized by mP3BufferSize to hold one
        // call's output.
        val n = minOf(enc.pcmBufferSize, pcm.size - off)
        val w = enc.encodeBuffer(pcm, off, n, buf)
        out.write(buf, 0, w)
        off += n
    }
    // encodeFinish flushes frames still buffered in the encoder. Without it the tail of the audio
    // is lost.
    out.write(buf, 0, enc.encodeFinish(buf))
    // 32 kbit/s × 1 s = 32000 bits, about 4000 bytes.
    println("mp3: 1 s of silence → ${out.size()} bytes (expect ~4 KB at 32 kbit/s)")

    // 3. webrtc-java core: native engine loads, peer connection objects create & close.
    try {
        val adm = AudioDeviceModule()
        val f = PeerConnectionFactory(adm)
        val pc: RTCPeerConnection = f.createPeerConnection(RTCConfiguration(),
            object : PeerConnectionObserver { override fun onIceCandidate(c: RTCIceCandidate) {} })
        println("webrtc peer connection: created (state ${pc.connectionState}); closing")
        // Objects are released in reverse order of creation: the connection first, then its
        // factory, then the audio module the factory was built on.
        pc.close(); f.dispose(); adm.dispose()
    } catch (e: Throwable) {
        println("webrtc peer connection FAILED: $e")
    }

    // 4. Camera capture: does a frame actually arrive?
    try {
        val cam = Camera()
        val opened = cam.start()
        if (!opened) println("camera capture (photo path): none (no camera)")
        var frames = 0
        // 20 polls × 150 ms gives the 3 s window reported below.
        if (opened) repeat(20) {
            Thread.sleep(150)
            if (cam.latest != null) frames++
        }
        if (opened) println("camera capture (photo path): frames seen in 3 s: ${if (frames > 0) "yes (${cam.latest?.width}x${cam.latest?.height})" else "NO"}")
        cam.stop()
    } catch (e: Throwable) {
        println("camera capture FAILED: $e")
    }

    // 5. javax.sound mic line available?
    val micOk = AudioSystem.isLineSupported(javax.sound.sampled.DataLine.Info(TargetDataLine::class.java, fmt))
    println("javax.sound mic line available: $micOk")
}
