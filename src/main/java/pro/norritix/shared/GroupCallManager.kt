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
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Group calls and meetings. `gcall.invite` rings the group (or each of `members`); who enters sends `gcall.join`
 * to the group and the roster, and those in the call answer `gcall.join {ack: true}`. Each pair in the call has its
 * own [MediaLink]; the one with the smaller id offers, and `gcall.sdp`/`gcall.ice` go to that peer alone.
 */
object GroupCallManager {
    // read-only outside; set through [v]
    val session: StateFlow<GroupCallSession?> = MutableStateFlow(null)
    val incoming: StateFlow<IncomingGroupCall?> = MutableStateFlow(null)
    /** Ids in the call, me included. */
    val participants: StateFlow<List<String>> = MutableStateFlow(emptyList())
    /** The others in the call whose peer connection is connected. */
    val connected: StateFlow<Set<String>> = MutableStateFlow(emptySet())
    val remoteVideos: StateFlow<Map<String, VideoTrack>> = MutableStateFlow(emptyMap())
    val localVideo: StateFlow<VideoTrack?> = MutableStateFlow(null)
    val names: StateFlow<Map<String, String>> = MutableStateFlow(emptyMap())
    val memberImages: StateFlow<Map<String, String>> = MutableStateFlow(emptyMap())
    val muted: StateFlow<Boolean> = MutableStateFlow(false)
    val cameraOn: StateFlow<Boolean> = MutableStateFlow(false)
    val minimized = MutableStateFlow(false)
    val remoteCameras: StateFlow<Map<String, Boolean>> = MutableStateFlow(emptyMap())
    /** The participant sharing a screen, if any. */
    val screenSharer: StateFlow<String?> = MutableStateFlow(null)
    /** Participants I muted on my side. */
    val remoteMuted: StateFlow<Set<String>> = MutableStateFlow(emptySet())
    val screenSharing: StateFlow<Boolean> = MutableStateFlow(false)
    val sharedWindow: StateFlow<Long?> = MutableStateFlow(null)
    val sharedScreen: StateFlow<Long?> = MutableStateFlow(null)

    private var <T> StateFlow<T>.v: T
        get() = value
        set(x) { (this as MutableStateFlow<T>).value = x }
    private fun <T> StateFlow<T>.up(f: (T) -> T) = (this as MutableStateFlow<T>).update(f)

    @Volatile private var scope: CoroutineScope? = null
    private var job: Job? = null
    private var ringJob: Job? = null
    /** Reached directly, besides the group. */
    private var roster = setOf<String>()
    /** The roster of the ringing call. */
    private var ringRoster = setOf<String>()
    private val links = ConcurrentHashMap<String, MediaLink>()

    private fun me() = Identity.norritixId()

    fun start(scope: CoroutineScope) {
        stop()
        this.scope = scope
        job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            SignalingClient.signals.collect { s ->
                if (s.type.startsWith("gcall.")) runCatching { onSignal(s) }.onFailure { Log.w("GroupCall", "$it") }
            }
        }
    }

    @Synchronized fun stop() {
        job?.cancel(); job = null; scope = null
        ringJob?.cancel(); incoming.v = null
        clearSession()
    }

    /** Rings the group; groupId 0 makes an ad-hoc call, see [addParticipants]. */
    @Synchronized fun start(groupId: Int, name: String, video: Boolean) {
        open(UUID.randomUUID().toString(), groupId, name, video, false)?.let(::ring)
    }

    /** Enters the meeting's call; rings the members when nobody is in it yet. */
    @Synchronized fun openMeeting(groupId: Int, name: String, systemId: String?) {
        val s = open("meeting-$groupId", groupId, name, true, true, systemId = systemId) ?: return
        if ((GroupManager.byId(groupId)?.meetingPresent ?: 0) == 0) ring(s) else tell("gcall.join", data(s))
        presence(groupId, true)
    }

    @Synchronized fun accept() {
        val inc = incoming.v ?: return
        ringJob?.cancel(); incoming.v = null
        val meeting = inc.callId.startsWith("meeting-")
        val s = open(inc.callId, inc.groupId, inc.name, inc.video, meeting, ringRoster) ?: return
        tell("gcall.join", data(s)) // the acks make those in the call participants
        if (meeting) presence(inc.groupId, true)
    }

    /** Declines the ringing call (counted as missed). */
    @Synchronized fun decline() { incoming.v?.let { missed(it) } }

    @Synchronized fun leaveCall() {
        val s = session.v ?: return
        tell("gcall.leave", data(s))
        if (s.meeting) presence(s.groupId, false)
        clearSession()
    }

    fun setMuted(on: Boolean) = setFlag { muted.v = on }
    fun setCamera(on: Boolean) = setFlag { cameraOn.v = on }
    /** Shares a window or a screen (source ids); null/null stops. */
    fun setScreenShare(window: Long?, screen: Long?) = setFlag {
        sharedWindow.v = window; sharedScreen.v = screen; screenSharing.v = window != null || screen != null
        CallMedia.share(window, screen)
    }

    /** Mutes [id] here only. */
    fun muteRemote(id: String, muted: Boolean) {
        remoteMuted.v = if (muted) remoteMuted.v + id else remoteMuted.v - id
        links[id]?.remoteAudio?.isEnabled = !muted
    }

    /** Rings [targets] but [exclude] and those in the call; error text when none is left. */
    @Synchronized fun addParticipants(targets: List<SouverainsApi.NorritixProfile>, exclude: Set<String>): String? {
        val s = session.v ?: return L("There is no call to add people to")
        val fresh = targets.filter { it.uuid !in exclude && it.uuid !in participants.v && it.uuid != me() }
        if (fresh.isEmpty()) return L("{0} is already in the call", targets.firstOrNull()?.name.orEmpty())
        roster += fresh.map { it.uuid }
        fresh.forEach { SignalingClient.send(it.uuid, "gcall.invite", invite(s)) }
        return null
    }

    private fun presence(groupId: Int, on: Boolean) = GroupManager.byId(groupId)?.let { ChatManager.setMeetingPresence(it, on) }
    private fun busy() = session.v != null || incoming.v != null || CallManager.busy

    /** The session I enter; null (and a notice) while another call rings or runs. */
    private fun open(callId: String, groupId: Int, name: String, video: Boolean, meeting: Boolean, people: Set<String> = emptySet(),
                     systemId: String? = GroupManager.byId(groupId)?.systemId): GroupCallSession? {
        if (busy()) return null.also { ChatManager.notice(L("You are already in a call")) }
        val s = GroupCallSession(callId, groupId, name, systemId, video, meeting, System.currentTimeMillis())
        roster = people - me()
        names.v = mapOf(me() to Identity.name())
        memberImages.v = Identity.imageBase64()?.let { mapOf(me() to it) }.orEmpty()
        participants.v = listOf(me()); cameraOn.v = video
        session.v = s
        if (groupId > 0) scope?.launch {
            SouverainsApi.getGroupMembers(me(), groupId).onSuccess { l -> memberImages.v += l.mapNotNull { p -> p.imageBase64?.let { p.uuid to it } } }
        }
        return s
    }

    private fun clearSession() {
        links.values.forEach { it.close() }; links.clear()
        CallMedia.share(null, null); CallMedia.camera(false)
        remoteVideos.v = emptyMap(); localVideo.v = null
        session.v = null; roster = emptySet(); participants.v = emptyList(); connected.v = emptySet()
        names.v = emptyMap(); memberImages.v = emptyMap(); remoteCameras.v = emptyMap(); remoteMuted.v = emptySet()
        screenSharer.v = null; sharedWindow.v = null; sharedScreen.v = null
        listOf(muted, cameraOn, screenSharing, minimized).forEach { it.v = false }
    }

    private fun data(s: GroupCallSession) = JSONObject().put("callId", s.callId).put("groupId", s.groupId)
    private fun invite(s: GroupCallSession) = data(s).put("name", s.name).put("video", s.video).put("meeting", s.meeting)
        .put("members", JSONArray(participants.v + roster))
    private fun ring(s: GroupCallSession) = tell("gcall.invite", invite(s))

    /** Sends to the group (if any) and to the roster. */
    private fun tell(type: String, data: JSONObject) {
        val gid = data.getInt("groupId")
        if (gid > 0) SignalingClient.sendGroup(gid, type, data)
        roster.forEach { SignalingClient.send(it, type, data) }
    }

    @Synchronized private fun setFlag(change: () -> Unit) {
        change()
        val s = session.v ?: return
        media()
        (participants.v - me()).forEach { SignalingClient.send(it, "gcall.state", state(s)) }
    }

    private fun state(s: GroupCallSession) = data(s).put("muted", muted.v).put("camera", cameraOn.v).put("screen", screenSharing.v)

    /** The peer connection with [id] (made on first need). */
    private fun link(s: GroupCallSession, id: String) = links.getOrPut(id) {
        MediaLink(id, CallMedia.mic, CallMedia.screen, { kind, d -> SignalingClient.send(id, "gcall.$kind", d.put("callId", s.callId).put("groupId", s.groupId)) }, ::linkChanged)
            .also { l -> media(listOf(l)) }
    }

    /** Runs on a webrtc thread, so it only sets flows. */
    private fun linkChanged(l: MediaLink) {
        if (links[l.peer] !== l) return
        connected.up { if (l.connected) it + l.peer else it - l.peer }
        remoteVideos.up { m -> l.remoteVideo?.let { m + (l.peer to it) } ?: (m - l.peer) }
        l.remoteAudio?.isEnabled = l.peer !in remoteMuted.v
    }

    /** Puts the flags on the tracks: the video slot carries the shared screen, else the camera when on (or none). */
    private fun media(to: Collection<MediaLink> = links.values) {
        val out = if (screenSharing.v) CallMedia.screen.also { CallMedia.camera(false) }
        else CallMedia.camera(cameraOn.v).also { if (it == null) cameraOn.v = false }
        (out ?: CallMedia.screen).let { t -> t.isEnabled = true; to.forEach { it.setVideo(t) } }
        CallMedia.mic.isEnabled = !muted.v
        localVideo.v = out
    }

    private fun missed(c: IncomingGroupCall) {
        ringJob?.cancel(); if (incoming.v?.callId == c.callId) incoming.v = null
        val sys = GroupManager.byId(c.groupId)?.systemId
        if (c.groupId > 0) HistoryStore.add(ChatManager.groupKey(c.groupId, sys), c.name, HistoryKind.MISSED_GROUP, c.groupId, sys, contactUuid = c.fromId)
        else HistoryStore.add(c.fromId, c.fromName, HistoryKind.MISSED_GROUP)
    }

    /** Adds [id] to the call; false when already in. */
    private fun joined(id: String, name: String): Boolean {
        if (id in participants.v) return false
        participants.v += id
        roster += id // they may be outside the group
        if (name.isNotEmpty()) names.v += id to name
        FriendManager.friends.value.find { it.uuid == id }?.imageBase64?.let { memberImages.v += id to it }
        session.v?.let { s ->
            if (me() < id) link(s, id).offer() else link(s, id)
            SignalingClient.send(id, "gcall.state", state(s))
        }
        return true
    }

    private fun left(id: String) {
        participants.v -= id; connected.v -= id; remoteCameras.v -= id; remoteVideos.v -= id
        links.remove(id)?.close()
        if (screenSharer.v == id) screenSharer.v = null
    }

    @Synchronized private fun onSignal(sig: Signal) {
        val d = sig.data
        val id = d.optString("callId")
        val from = sig.from
        val mine = session.v?.takeIf { it.callId == id }
        val name = FriendManager.nameOf(from) ?: sig.fromName
        when (sig.type) {
            "gcall.invite", "gcall.join" -> when {
                mine != null -> if (joined(from, name) && !d.optBoolean("ack"))
                    SignalingClient.send(from, "gcall.join", data(mine).put("ack", true))
                sig.type == "gcall.invite" && incoming.v?.callId != id -> {
                    val inc = IncomingGroupCall(id, d.optInt("groupId"), d.optString("name"), from, name,
                        d.optBoolean("video"), System.currentTimeMillis())
                    if (busy()) return missed(inc)
                    val a = d.optJSONArray("members") ?: JSONArray()
                    ringRoster = List(a.length()) { a.getString(it) }.toSet() + from - me()
                    incoming.v = inc
                    ringJob = scope?.launch {
                        delay(CallManager.ringTimeoutMs)
                        synchronized(this@GroupCallManager) { if (incoming.v?.callId == id) missed(inc) }
                    }
                }
            }
            "gcall.leave" -> if (mine != null) left(from)
                else incoming.v?.takeIf { it.callId == id && it.fromId == from }?.let(::missed) // caller hung up
            "gcall.state" -> if (mine != null && from in participants.v) {
                remoteCameras.v += from to d.optBoolean("camera")
                if (d.optBoolean("screen")) screenSharer.v = from else if (screenSharer.v == from) screenSharer.v = null
            }
            "gcall.sdp" -> if (mine != null) link(mine, from).onSdp(d)
            "gcall.ice" -> if (mine != null) link(mine, from).onIce(d)
        }
    }
}
