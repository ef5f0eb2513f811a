package pro.norritix.shared

import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * The one-to-one call: outgoing (ringing there), incoming (ringing here) or active, driven by the `call.*`
 * events. Once accepted, a [MediaLink] carries the media: the caller offers, `call.sdp` {type, sdp} and
 * `call.ice` {sdpMid, sdpMLineIndex, candidate} carry the exchange.
 */
object CallManager {
    private const val TAG = "CallManager"
    /** An unanswered ring ends after this long. */
    internal var ringTimeoutMs = 45_000L

    private val _outgoing = MutableStateFlow<CallNorritix?>(null)
    val outgoing: StateFlow<CallNorritix?> = _outgoing
    private val _incoming = MutableStateFlow<CallNorritix?>(null)
    val incoming: StateFlow<CallNorritix?> = _incoming
    private val _active = MutableStateFlow<CallNorritix?>(null)
    /** The accepted call (connected = true while its peer connection is connected). */
    val active: StateFlow<CallNorritix?> = _active
    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted
    private val _cameraOn = MutableStateFlow(false)
    val cameraOn: StateFlow<Boolean> = _cameraOn
    private val _remoteCameraOn = MutableStateFlow(false)
    val remoteCameraOn: StateFlow<Boolean> = _remoteCameraOn
    private val _remoteMuted = MutableStateFlow(false)
    val remoteMuted: StateFlow<Boolean> = _remoteMuted
    private val _heldByMe = MutableStateFlow(false)
    val heldByMe: StateFlow<Boolean> = _heldByMe
    private val _remoteOnHold = MutableStateFlow(false)
    val remoteOnHold: StateFlow<Boolean> = _remoteOnHold
    private val _remoteScreenSharing = MutableStateFlow(false)
    val remoteScreenSharing: StateFlow<Boolean> = _remoteScreenSharing
    private val _sharingScreen = MutableStateFlow(false)
    val sharingScreen: StateFlow<Boolean> = _sharingScreen
    val minimized = MutableStateFlow(false)
    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo
    private val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo
    private val _sharedWindow = MutableStateFlow<Long?>(null)
    val sharedWindow: StateFlow<Long?> = _sharedWindow
    private val _sharedScreen = MutableStateFlow<Long?>(null)
    val sharedScreen: StateFlow<Long?> = _sharedScreen

    @Volatile private var scope: CoroutineScope? = null
    private var job: Job? = null
    private var ringJob: Job? = null
    @Volatile private var link: MediaLink? = null

    /** True while a 1:1 call rings or runs. */
    internal val busy: Boolean get() = _outgoing.value != null || _incoming.value != null || _active.value != null

    fun start(scope: CoroutineScope) {
        stop()
        this.scope = scope
        job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            SignalingClient.signals.collect { s ->
                if (s.type.startsWith("call.")) runCatching { onSignal(s) }.onFailure { Log.w(TAG, "${s.type}: $it") }
            }
        }
    }

    @Synchronized fun stop() {
        job?.cancel(); job = null; scope = null
        _outgoing.value = null; _incoming.value = null; _active.value = null
        reset()
    }

    /** Calls [norritixId]; only shows a notice while another call rings or runs. */
    @Synchronized fun startCall(norritixId: String, name: String, video: Boolean) {
        val s = scope ?: return Log.w(TAG, "engine not running")
        if (busy || GroupCallManager.session.value != null) return ChatManager.notice(L("You are already in a call"))
        val c = CallNorritix(UUID.randomUUID().toString(), norritixId, name, video, System.currentTimeMillis())
        reset(); _cameraOn.value = video; _remoteCameraOn.value = video
        _outgoing.value = c
        send(c, "call.invite", JSONObject().put("video", video))
        ringJob = s.launch { delay(ringTimeoutMs); if (_outgoing.value?.callId == c.callId) cancelOutgoing() }
    }

    @Synchronized fun accept() {
        val c = _incoming.value ?: return
        ringJob?.cancel(); _incoming.value = null
        reset(); _cameraOn.value = c.video; _remoteCameraOn.value = c.video
        _active.value = c; open(c, offer = false)
        send(c, "call.accept")
        history(c, if (c.video) HistoryKind.VIDEO_IN else HistoryKind.AUDIO_IN)
    }

    /** Declines the ringing call (it counts as missed). */
    @Synchronized fun reject() {
        val c = _incoming.value ?: return
        send(c, "call.reject"); missed(c)
    }

    @Synchronized fun cancelOutgoing() {
        val c = _outgoing.value ?: return
        send(c, "call.cancel"); endOutgoing(c, answered = false)
    }

    @Synchronized fun endActive() {
        val c = _active.value ?: return
        send(c, "call.end"); _active.value = null; reset()
    }

    fun setMuted(muted: Boolean) = setFlag { _muted.value = muted }
    fun setCamera(on: Boolean) = setFlag { _cameraOn.value = on }
    fun setHold(hold: Boolean) = setFlag { _heldByMe.value = hold }

    /** Shares a window or a screen (ids of the capture sources); null/null stops sharing. */
    fun setScreenShare(window: Long?, screen: Long?) = setFlag {
        _sharedWindow.value = window; _sharedScreen.value = screen
        _sharingScreen.value = window != null || screen != null
        CallMedia.share(window, screen)
    }

    /**
     * Adds people by turning the call into an ad-hoc group call (GroupCallManager, groupId 0) that rings the peer
     * and [targets]; this 1:1 call ends. Returns null when done, else the error text (no call, or nobody new).
     */
    fun addParticipants(targets: List<SouverainsApi.NorritixProfile>): String? {
        val c = synchronized(this) { _active.value } ?: return L("There is no call to add people to")
        val fresh = targets.filter { it.uuid != c.remoteId && it.uuid != Identity.norritixId() }
        if (fresh.isEmpty()) return L("{0} is already in the call", targets.firstOrNull()?.name ?: c.remoteName)
        val s = scope ?: return L("There is no call to add people to")
        synchronized(this) { if (_active.value?.callId == c.callId) { _active.value = null; reset() } }
        val peer = SouverainsApi.NorritixProfile(c.remoteId, c.remoteName)
        s.launch { // the peer gets call.end before the group call rings, so it is no longer busy by then
            SignalingClient.post(c.remoteId, "call.end", JSONObject().put("callId", c.callId))
            val people = listOf(peer) + fresh
            GroupCallManager.start(0, people.joinToString(", ") { it.name }, c.video)
            GroupCallManager.addParticipants(people, emptySet())
        }
        return null
    }

    // ---- internals ----

    private fun reset() {
        ringJob?.cancel(); ringJob = null
        link?.let { link = null; it.close() }
        CallMedia.share(null, null); CallMedia.camera(false)
        _localVideo.value = null; _remoteVideo.value = null
        listOf(_muted, _cameraOn, _remoteCameraOn, _remoteMuted, _heldByMe, _remoteOnHold, _remoteScreenSharing,
            _sharingScreen, minimized).forEach { it.value = false }
        _sharedWindow.value = null; _sharedScreen.value = null
    }

    @Synchronized private fun setFlag(change: () -> Unit) {
        change(); media()
        val c = _active.value ?: _outgoing.value ?: return
        send(c, "call.state", JSONObject().put("muted", _muted.value).put("camera", _cameraOn.value)
            .put("hold", _heldByMe.value).put("screen", _sharingScreen.value))
    }

    /** The peer connection of the accepted call [c]. */
    private fun open(c: CallNorritix, offer: Boolean) {
        val l = MediaLink(c.remoteId, CallMedia.mic, CallMedia.screen, { kind, d -> send(c, "call.$kind", d) }, ::linkChanged)
        val camera = _cameraOn.value
        link = l; media()
        if (camera != _cameraOn.value) setFlag {} // no camera here: the other side learns it
        if (offer) l.offer()
    }

    /** Runs on a webrtc thread, so it only sets flows. */
    private fun linkChanged(l: MediaLink) {
        if (l !== link) return
        _remoteVideo.value = l.remoteVideo
        l.remoteAudio?.isEnabled = !_heldByMe.value
        _active.update { it?.copy(connected = l.connected) }
    }

    /**
     * Puts the flags on the tracks: the video slot carries the shared screen, else the camera when on (the camera
     * flag drops where there is none); mute and hold silence the microphone; hold also stops my video and the other
     * side's sound.
     */
    private fun media() {
        val l = link ?: return
        val held = _heldByMe.value
        val out = if (_sharingScreen.value) CallMedia.screen.also { CallMedia.camera(false) }
        else CallMedia.camera(_cameraOn.value).also { if (it == null) _cameraOn.value = false }
        (out ?: CallMedia.screen).let { l.setVideo(it); it.isEnabled = !held }
        CallMedia.mic.isEnabled = !_muted.value && !held
        l.remoteAudio?.isEnabled = !held
        _localVideo.value = out
    }

    private fun send(c: CallNorritix, type: String, data: JSONObject = JSONObject()) =
        SignalingClient.send(c.remoteId, type, data.put("callId", c.callId))

    private fun history(c: CallNorritix, kind: HistoryKind) { HistoryStore.add(c.remoteId, c.remoteName, kind) }

    private fun missed(c: CallNorritix) {
        ringJob?.cancel(); _incoming.value = null
        history(c, if (c.video) HistoryKind.MISSED_VIDEO else HistoryKind.MISSED_AUDIO)
    }

    /** My outgoing call ends ringing: answered (it becomes active), or cancelled/rejected. Recorded once as *_OUT. */
    private fun endOutgoing(c: CallNorritix, answered: Boolean) {
        ringJob?.cancel(); _outgoing.value = null
        if (answered) { _active.value = c; open(c, offer = true) } else reset()
        history(c, if (c.video) HistoryKind.VIDEO_OUT else HistoryKind.AUDIO_OUT)
    }

    @Synchronized private fun onSignal(s: Signal) {
        val d = s.data
        val id = d.optString("callId")
        val out = _outgoing.value?.takeIf { it.callId == id && it.remoteId == s.from }
        val inc = _incoming.value?.takeIf { it.callId == id && it.remoteId == s.from }
        val act = _active.value?.takeIf { it.callId == id && it.remoteId == s.from }
        when (s.type) {
            "call.invite" -> {
                if (inc != null) return // the same invite again
                val c = CallNorritix(id, s.from, FriendManager.nameOf(s.from) ?: s.fromName, d.optBoolean("video"),
                    System.currentTimeMillis())
                if (busy || GroupCallManager.session.value != null) {
                    send(c, "call.reject"); history(c, if (c.video) HistoryKind.MISSED_VIDEO else HistoryKind.MISSED_AUDIO)
                    return
                }
                reset(); _incoming.value = c
                send(c, "call.ringing")
                ringJob = scope?.launch { delay(ringTimeoutMs); synchronized(this@CallManager) { if (_incoming.value?.callId == id) missed(c) } }
            }
            "call.ringing" -> if (out != null) Log.i(TAG, "ringing at ${out.remoteName}")
            "call.accept" -> if (out != null) endOutgoing(out, answered = true)
            "call.reject" -> if (out != null) endOutgoing(out, answered = false)
            "call.cancel" -> if (inc != null) missed(inc)
            "call.end" -> if (act != null) { _active.value = null; reset() }
            "call.sdp" -> if (act != null) link?.onSdp(d)
            "call.ice" -> if (act != null) link?.onIce(d)
            "call.state" -> if (act != null || out != null) {
                _remoteMuted.value = d.optBoolean("muted"); _remoteCameraOn.value = d.optBoolean("camera")
                _remoteOnHold.value = d.optBoolean("hold"); _remoteScreenSharing.value = d.optBoolean("screen")
            }
        }
    }
}
