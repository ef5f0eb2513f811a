package pro.norritix.shared

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.FourCC
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.NativeI420Buffer
import dev.onvoid.webrtc.media.video.VideoBufferConverter
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import java.awt.Robot
import java.awt.image.BufferedImage
import java.io.File
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

/**
 * The media every call shares: one webrtc-java factory, my microphone, the camera (where one exists) and the
 * shared screen, captured at [FPS] frames a second into a video track.
 */
object CallMedia {
    private const val FPS = 5

    /** With a sound server the real audio module, else the headless one (the real one aborts the JVM without it). */
    val factory: PeerConnectionFactory by lazy {
        val sound = soundServer()
        Log.i("CallMedia", if (sound) "audio through the sound server" else "no sound server: headless audio")
        PeerConnectionFactory(if (sound) AudioDeviceModule() else HeadlessAudioDeviceModule())
    }

    /** My microphone (silence with the headless module). */
    val mic: AudioTrack by lazy {
        val o = AudioOptions().apply { echoCancellation = true; noiseSuppression = true; autoGainControl = true }
        factory.createAudioTrack("mic", factory.createAudioSource(o))
    }

    private val screenSource by lazy { CustomVideoSource() }

    /** The shared screen; it carries no frames while nothing is shared. */
    val screen: VideoTrack by lazy { factory.createVideoTrack("screen", screenSource) }

    private val _localScreenFrames = MutableStateFlow<BufferedImage?>(null)
    /** The newest frame of my screen share, null while not sharing. */
    val localScreenFrames: StateFlow<BufferedImage?> = _localScreenFrames

    /** Takes one frame of the shared window or screen (DesktopSources ids); null when it cannot. Tests put theirs. */
    @Volatile var grab: (window: Long?, screen: Long?) -> BufferedImage? = ::capture

    private var target: Pair<Long?, Long?>? = null
    private var capturer: Thread? = null
    private var cameraSource: VideoDeviceSource? = null
    private var cameraTrack: VideoTrack? = null
    private var cameraRunning = false
    private val robot by lazy { Robot() }

    /** Starts sending the window or screen (ids of DesktopSources) as [screen]; null/null stops. */
    @Synchronized fun share(window: Long?, screen: Long?) {
        target = if (window != null || screen != null) window to screen else null
        if (target == null) { capturer?.interrupt(); capturer = null; _localScreenFrames.value = null }
        else if (capturer == null) capturer = thread(isDaemon = true, name = "screen-share") { captureLoop() }
    }

    /** The camera's track, started; off (or no camera) stops the device and gives null. */
    @Synchronized fun camera(on: Boolean): VideoTrack? {
        if (!on) { if (cameraRunning) runCatching { cameraSource?.stop() }; cameraRunning = false; return null }
        if (cameraSource == null) {
            val device = runCatching { MediaDevices.getVideoCaptureDevices().firstOrNull() }.getOrNull() ?: return null
            cameraSource = VideoDeviceSource().apply { setVideoCaptureDevice(device) }
            cameraTrack = factory.createVideoTrack("camera", cameraSource)
        }
        if (!cameraRunning) cameraRunning = runCatching { cameraSource?.start() }.onFailure { Log.w("CallMedia", "camera: $it") }.isSuccess
        return cameraTrack.takeIf { cameraRunning }
    }

    private fun captureLoop() {
        val me = Thread.currentThread()
        screen // made first: the factory loads the natives the frame conversion needs
        while (true) {
            val (w, s) = synchronized(this) { target.takeIf { capturer === me } } ?: return
            grab(w, s)?.let { img ->
                push(img)
                synchronized(this) { if (capturer === me) _localScreenFrames.value = img }
            }
            try { Thread.sleep(1000L / FPS) } catch (e: InterruptedException) { return }
        }
    }

    /** One frame into [screen]: libyuv "ARGB" is B,G,R,A in memory, i.e. little-endian 0xAARRGGBB ints. */
    private fun push(img: BufferedImage) {
        val w = img.width; val h = img.height
        val bytes = ByteBuffer.allocate(w * h * 4).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asIntBuffer().put(img.getRGB(0, 0, w, h, null, 0, w))
        val buf = NativeI420Buffer.allocate(w, h)
        VideoBufferConverter.convertToI420(bytes.array(), buf, FourCC.ARGB)
        val frame = VideoFrame(buf, System.nanoTime())
        screenSource.pushFrame(frame)
        frame.release()
    }

    private fun capture(window: Long?, screen: Long?): BufferedImage? = runCatching {
        val src = if (window != null) DesktopSources.windows().find { it.id == window }
        else DesktopSources.screens().find { it.id == screen }
        DesktopSources.bounds(src ?: return null)?.takeIf { !it.isEmpty }?.let { robot.createScreenCapture(it) }
    }.getOrNull()

    /** Whether a PulseAudio server answers on one of the sockets its clients look for. */
    private fun soundServer(): Boolean {
        val env = System.getenv("PULSE_SERVER")
        if (env != null && !env.startsWith("unix:") && !env.startsWith("/")) return true // a network server
        val uid = runCatching { Files.getAttribute(Path.of("/proc/self"), "unix:uid") }.getOrNull()
        val runtime = File(System.getProperty("user.home"), ".config/pulse").listFiles { f -> f.name.endsWith("-runtime") }
        val sockets = if (env != null) listOf(env.removePrefix("unix:"))
        else listOfNotNull(System.getenv("XDG_RUNTIME_DIR")?.let { "$it/pulse/native" }, "/run/user/$uid/pulse/native",
            "/run/pulse/native") + runtime.orEmpty().map { "$it/native" }
        return sockets.any { p -> runCatching { SocketChannel.open(UnixDomainSocketAddress.of(p)).close() }.isSuccess }
    }
}

/**
 * One peer connection of a call with [peer]: my [audio] and one video slot out (camera, shared screen, or the idle
 * screen track), and what [peer] sends back. Offer, answer and ICE candidates go out through [send] as "sdp"
 * {type, sdp} and "ice" {sdpMid, sdpMLineIndex, candidate}; no STUN/TURN servers, so host candidates only.
 * [changed] runs on a webrtc thread when the connection state or a remote track changes.
 */
class MediaLink(
    val peer: String, audio: AudioTrack, video: VideoTrack,
    private val send: (kind: String, data: JSONObject) -> Unit, private val changed: (MediaLink) -> Unit,
) {
    @Volatile var state = RTCPeerConnectionState.NEW; private set
    @Volatile var remoteVideo: VideoTrack? = null; private set
    @Volatile var remoteAudio: AudioTrack? = null; private set
    val connected get() = state == RTCPeerConnectionState.CONNECTED

    /** Candidates that came before the remote description. */
    private val pending = ConcurrentLinkedQueue<RTCIceCandidate>()
    @Volatile private var described = false

    private val pc = CallMedia.factory.createPeerConnection(RTCConfiguration(), object : PeerConnectionObserver {
        override fun onIceCandidate(c: RTCIceCandidate) =
            send("ice", JSONObject().put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex).put("candidate", c.sdp))
        override fun onConnectionChange(s: RTCPeerConnectionState) { state = s; changed(this@MediaLink) }
        override fun onTrack(t: RTCRtpTransceiver) {
            when (val track = t.receiver.track) { is VideoTrack -> remoteVideo = track; is AudioTrack -> remoteAudio = track }
            changed(this@MediaLink)
        }
    })
    init { pc.addTrack(audio, listOf("call")) }
    private val videoSender = pc.addTrack(video, listOf("call"))

    /** Starts the exchange (the side that calls offers). */
    fun offer() = pc.createOffer(RTCOfferOptions(), created())

    /** The other side's offer (I answer it) or answer. */
    fun onSdp(d: JSONObject) {
        val desc = RTCSessionDescription(RTCSdpType.valueOf(d.getString("type").uppercase()), d.getString("sdp"))
        pc.setRemoteDescription(desc, done("remote") {
            described = true; drain()
            if (desc.sdpType == RTCSdpType.OFFER) pc.createAnswer(RTCAnswerOptions(), created())
        })
    }

    fun onIce(d: JSONObject) {
        pending.add(RTCIceCandidate(d.optString("sdpMid"), d.optInt("sdpMLineIndex"), d.getString("candidate")))
        if (described) drain()
    }

    /** What the video slot carries. */
    fun setVideo(track: VideoTrack) { if (videoSender.track?.id != track.id) videoSender.replaceTrack(track) }

    fun close() = pc.close()

    private fun drain() { while (true) pc.addIceCandidate(pending.poll() ?: return) }

    private fun created() = object : CreateSessionDescriptionObserver {
        override fun onSuccess(desc: RTCSessionDescription) = pc.setLocalDescription(desc, done("local") {
            send("sdp", JSONObject().put("type", desc.sdpType.name.lowercase()).put("sdp", desc.sdp))
        })
        override fun onFailure(error: String) = Log.w("MediaLink", "description for $peer: $error")
    }

    private fun done(what: String, then: () -> Unit) = object : SetSessionDescriptionObserver {
        override fun onSuccess() = then()
        override fun onFailure(error: String) = Log.w("MediaLink", "$what description for $peer: $error")
    }
}
