package pro.norritix.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import dev.onvoid.webrtc.media.video.VideoTrack
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.norritix.shared.AppLanguageStore
import pro.norritix.shared.CallManager
import pro.norritix.shared.ChatManager
import pro.norritix.shared.ChatMessage
import pro.norritix.shared.ChatStore
import pro.norritix.shared.DesktopPlatform
import pro.norritix.shared.Engine
import pro.norritix.shared.FriendManager
import pro.norritix.shared.GroupCallManager
import pro.norritix.shared.GroupCallSession
import pro.norritix.shared.GroupManager
import pro.norritix.shared.HistoryEvent
import pro.norritix.shared.HistoryKind
import pro.norritix.shared.HistoryStore
import pro.norritix.shared.Identity
import pro.norritix.shared.IncomingGroupCall
import pro.norritix.shared.L
import pro.norritix.shared.MeetingSeriesInfo
import pro.norritix.shared.SouverainsApi
import pro.norritix.shared.Wording

/**
 * Application state holder. The desktop screens read from these Compose state
 * fields and push every action back here, which forwards it to the shared engine
 * (CallManager / ChatManager / FriendManager / GroupManager) while a linked
 * identity exists.
 *
 * Live state from the engine is mirrored into these fields, so the UI stays stable
 * (no Compose-tied flows crossing into this plain class).
 */
object UiState {

    // ---- identity / navigation ----

    // Seeded in start() from the identity store.
    var hasIdentity by mutableStateOf(false)
    var screen by mutableStateOf(Screen.FRIENDS)
    var activeChat by mutableStateOf<ChatTarget?>(null)
    var listView by mutableStateOf(true)
    var friendsLoaded by mutableStateOf(false)
    var toast by mutableStateOf<String?>(null)
    var incoming by mutableStateOf<IncomingRequest?>(null)
    var dialog by mutableStateOf<Dialog?>(null)

    /**
     * Populates the friends, groups and sample chat transcripts so the list
     * screens have something to present.
     */
    fun loadDemo() {
        val nowMs = System.currentTimeMillis()
        friends.clear()
        groups.clear()
        transcripts.clear()
        fun friend(id: String, name: String, status: String, active: Boolean = false, unread: Int = 0) {
            friends += FriendItem(id, name, status, null, active, unread)
        }
        friend("f-anna", "Anna", "Cycling, coffee and good conversations.", active = true, unread = 2)
        friend("f-bram", "Bram", "Photographer. Ask me about Lisbon.")
        friend("f-chen", "Chen Wei", "Chess player looking for opponents.", active = true)
        friend("f-dani", "Daniëlle van der Berg", "")

        fun group(id: Int, name: String, unread: Int) {
            // Only group 7 is one I administer in the sample data.
            groups += GroupItem(id, name, null, isAdmin = id == 7, unread = unread)
        }
        group(7, "Cycling club", 1)
        group(9, "Chess Thursday", 0)

        transcripts["f-anna"] = listOf(
            UiMessage("m1", "Hi! Are you coming to the ride on Sunday?",
                mine = false, at = nowMs - 3_600_000L * 24 - 3_600_000L),
            UiMessage("m2", "Yes — 9:00 at the bridge?",
                mine = true, at = nowMs - 3_600_000L * 24 - 3_000_000L, sent = true, read = true),
            UiMessage("m3", "Perfect. I'll bring the route.",
                mine = false, at = nowMs - 3_600_000L * 2),
            UiMessage("m4", "See you there 🚴",
                mine = false, at = nowMs - 3_600_000L),
        )
        transcripts["group-7"] = listOf(
            UiMessage("g1", "Route for Sunday is 62 km, coffee stop at km 35.",
                mine = false, at = nowMs - 3_600_000L * 1 - 1_800_000L, senderName = "Anna", senderCode = "ANNA01"),
            UiMessage("g2", "Sounds good!",
                mine = true, at = nowMs - 5_000_000L, sent = true),
            UiMessage("g3", "I'll join from km 20.",
                mine = false, at = nowMs - 1_800_000L, senderName = "Bram", senderCode = "BRAM02"),
        )

        friendsLoaded = true
        // also seed the call history
        hasIdentity = true
        HistoryStore.ensureLoaded()
        // Replaces whatever history was loaded with these four sample events.
        HistoryStore.events.value = listOf(
            HistoryEvent("h1", "group-7", "Cycling club", HistoryKind.MISSED_GROUP, nowMs - 600_000L, 7),
            HistoryEvent("h2", "f-bram", "Bram", HistoryKind.MISSED_VIDEO, nowMs - 3_600_000L, null),
            HistoryEvent("h3", "f-anna", "Anna", HistoryKind.CHAT, nowMs - 3_600_000L * 24, null),
            HistoryEvent("h4", "f-chen", "Chen Wei", HistoryKind.AUDIO_OUT, nowMs - 3_600_000L * 72, null),
        )
    }
    var meetingsFilter by mutableStateOf(false)
    var groupsOnly by mutableStateOf(false)
    var languageVersion by mutableStateOf(0)
    /** Remembers the screen the user came from so leaving Settings returns there. */
    var screenBeforeSettings: Screen = Screen.FRIENDS
    /** Bumped so screens reading the theme recompose. */
    var themeVersion by mutableStateOf(0)
    /** Mirrors Wording.useFriend so screens relabel when the mode flips. */
    var useFriendWording by mutableStateOf(false)

    /** Scroll position of the Settings screen. */
    val settingsScroll = ScrollState(0)

    // Prefs mirrored from Identity so switch widgets stay live.
    var audioBeforeVideo by mutableStateOf(false)

    // Friend-name tap behaviour:
    // 0 = open chat, 1 = audio call, 2 = video call, 3 = friend profile.
    var nameTapAction by mutableStateOf(0)

    // Chat layout preference mirrored from Identity.
    var singleCardView by mutableStateOf(false)

    // Bumped so screens that read the profile recompose.
    var profileVersion by mutableStateOf(0)

    /** The group selected on the friends screen (null: none). */
    var activeGroupId by mutableStateOf<Int?>(null)
    /** Set when a chat is opened from a profile, so the chat can lead back to it. */
    var backFromProfile by mutableStateOf(false)
    /** Unread summary per group conversation. */
    var groupSummaries by mutableStateOf<List<GroupSummary>>(emptyList())
    /** My own Norritix id ("" without an identity). */
    val myUuid: String get() = Identity.norritixId()

    // ---- composer reply / edit ----

    var replyDraft by mutableStateOf<UiMessage?>(null)
    var editing by mutableStateOf<UiMessage?>(null)

    /** raw engine messages keyed by id, so an action can hand the real object to the engine. */
    internal var raw: Map<String, ChatMessage> = emptyMap()

    // ---- incoming request popups ----

    val pendingRequests = mutableStateListOf<IncomingRequest>()

    // ---- live call state ----

    var outgoingCall by mutableStateOf<CallItem?>(null)
    var incomingCall by mutableStateOf<CallItem?>(null)
    var activeCall by mutableStateOf<CallItem?>(null)
    var callMuted by mutableStateOf(false)
    var callMinimized by mutableStateOf(false)

    /** Mirrored state of our own camera + the remote peer's camera. */
    var callCameraOn by mutableStateOf(false)
    var callRemoteCameraOn by mutableStateOf(false)
    /** Mirrored state of the remote peer's mic. */
    var callRemoteMuted by mutableStateOf(false)
    /** Mirrored state of our own hold + the remote peer's hold. */
    var callOnHold by mutableStateOf(false)
    var callRemoteOnHold by mutableStateOf(false)
    var callRemoteScreenSharing by mutableStateOf(false)
    var callScreenSharing by mutableStateOf(false) // mirrored from CallManager.sharingScreen

    /** Live local + remote video tracks. */
    var localVideo by mutableStateOf<VideoTrack?>(null)
    var remoteVideo by mutableStateOf<VideoTrack?>(null)

    // ---- live group-call state ----

    var groupSession by mutableStateOf<GroupCallSession?>(null)
    var groupIncoming by mutableStateOf<IncomingGroupCall?>(null)
    var groupParticipants by mutableStateOf<List<String>>(emptyList())
    var groupConnected by mutableStateOf<Set<String>>(emptySet())
    var groupRemoteVideos by mutableStateOf<Map<String, VideoTrack>>(emptyMap())
    var groupLocalVideo by mutableStateOf<VideoTrack?>(null)
    /** Display name per Norritix ID for the active group call. */
    var groupMemberNames by mutableStateOf<Map<String, String>>(emptyMap())
    /** Avatar per participant. */
    var groupMemberImages by mutableStateOf<Map<String, String>>(emptyMap())
    var groupMuted by mutableStateOf(false)
    var groupMinimized by mutableStateOf(false)
    var groupCameraOn by mutableStateOf(false)
    /** Per-peer camera state. */
    var groupRemoteCameras by mutableStateOf<Map<String, Boolean>>(emptyMap())
    /** Id of the participant currently sharing their screen (null when nobody shares). */
    var groupScreenSharer by mutableStateOf<String?>(null)
    var groupScreenSharing by mutableStateOf(false) // mirrored from GroupCallManager.screenSharing and ScreenFrameBus
    /** Participants currently muted by the user (locally). */
    var groupRemoteMuted by mutableStateOf<Set<String>>(emptySet())

    // ---- mirrored lists ----

    val friends = mutableStateListOf<FriendItem>()
    val groups = mutableStateListOf<GroupItem>()
    internal val transcripts = mutableStateMapOf<String, List<UiMessage>>()

    private var toastJob: Job? = null

    /**
     * True during any ringing, active or incoming one-to-one or group call, not only connected
     * ones.
     */
    val callInProgress: Boolean
        get() = outgoingCall != null || incomingCall != null || activeCall != null || groupSession != null || groupIncoming != null

    // ---- lifecycle ----

    // Live mirroring (engine → Compose state) needs the real engine data, so it
    // only runs once an identity exists.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var mirrors: Job? = null
    /**
     * This is re-evaluated from Identity on every read, not taken from hasIdentity. After unlink()
     * clears Identity, every action takes its local branch.
     */
    private val live: Boolean get() = Identity.hasProfile()
    val canShare: Boolean get() = live

    fun toggleSettings() {
        // Pressed while on Settings it acts as "leave"; pressed elsewhere it records the current
        // screen before switching.
        if (screen == Screen.SETTINGS) leaveSettings() else {
            screenBeforeSettings = screen
            screen = Screen.SETTINGS
        }
    }

    fun leaveSettings() {
        // Falls back to FRIENDS if the stored screen is SETTINGS itself, so leaving Settings can
        // never land back on Settings.
        screen = screenBeforeSettings.takeIf { it != Screen.SETTINGS } ?: Screen.FRIENDS
    }

    /** Call once at app start: read the linked identity straight from the store. */
    fun start() {
        hasIdentity = Identity.hasProfile()
        // The shared flow is seeded with the same value, so shared code observing it agrees with
        // hasIdentity from the first frame.
        Identity.hasProfileFlow.value = hasIdentity
        listView = Identity.friendsListView()
        audioBeforeVideo = Identity.audioBeforeVideo()
        nameTapAction = Identity.friendNameTapAction()
        singleCardView = Identity.singleCardView()
        useFriendWording = Wording.useFriend
        AppLanguageStore.start()
        // If we already have an identity (returning user), boot the engine and
        // mirror its live data. Otherwise a link starts it via `identityArrived`.
        if (hasIdentity) {
            Engine.start()
            mirrorEngine()
        }
        BrandTheme.refresh()
    }

    /** Spawn the engine + mirror its state for a freshly linked identity. */
    fun identityArrived() {
        hasIdentity = true
        // force the friends load again for the new identity
        friendsLoaded = false
        Engine.start()
        mirrorEngine()
    }

    private fun mirrorEngine() {
        // Cancelling the previous collectors first means calling start() and then
        // identityArrived() never leaves two sets of collectors writing the same fields.
        mirrors?.cancel()
        mirrors = scope.launch {
            // The watchers, collectors and sinks beside this file, one task per flow.
            runMirrorEngine()
            launch { FriendManager.friends.collect { list ->
                friends.clear(); friends += list.map {
                    FriendItem(it.uuid, it.name, it.status, it.photo, it.active, it.unread,
                        norritixId = it.norritixId, presence = it.presence)
                }
                // Set after the first list arrives, even an empty one, so an empty friends list is
                // distinguishable from "not loaded yet".
                friendsLoaded = true
            } }
            // Only GROUP entries are replaced here. The chat requests already in the list are kept
            // and the new invites are appended after them.
            launch { GroupManager.invites.collect { list ->
                val chatRequests = pendingRequests.filterNot { it.type == RequestType.GROUP }
                pendingRequests.clear()
                pendingRequests += chatRequests
                pendingRequests += list.map { inv ->
                    IncomingRequest(RequestType.GROUP, inv.from, inv.inviterName, "",
                        inv.at, inv.groupName, inv.groupId, meetingStart = inv.meetingStart, meetingEnd = inv.meetingEnd, meetingSeries = inv.meetingSeries)
                }
            } }
        }
    }

    /** Converts an engine message into the UI model. */
    internal fun toUi(m: ChatMessage): UiMessage = UiMessage(
        m.id, m.text, m.mine, m.at, m.system, m.alert,
        m.senderName, m.senderCode, m.imageBase64, m.sent, m.read, m.edited,
        m.reaction, m.norritixReaction, m.groupReactions, m.friendRequest,
        m.groupInvite, m.groupId, m.groupName, m.meetingStart, m.meetingEnd,
        m.meetingSeries, m.quotedAuthorName, m.quotedText, m.quotedForward,
        m.quotedImageBase64, m.docId, m.docName, m.docSize, m.videoId, m.pollId,
        m.audioBase64, m.audioDuration, m.latitude, m.longitude, m.liveUntil,
        m.locationEnded, m.contactName, m.pending,
    )

    // ---- data accessors (come from the engine mirrors, plus start-up defaults) ----

fun messages(key: String): List<UiMessage> = transcripts[key] ?: emptyList()

fun openChat(target: ChatTarget) {
        // In live mode activeChat is not set here. It arrives through the ChatManager.activeChat
        // collector. Only the local branch sets it directly and clears unread counts.
        if (live) {
            if (target.groupId != null) {
                ChatManager.startGroupChat(target.groupId, target.name, ChatManager.groupSystemIdFrom(target.key), target.readOnly)
            } else {
                ChatManager.startChat(target.key, target.name)
            }
        } else {
            activeChat = target
            val fi = friends.indexOfFirst { it.id == target.key }
            if (fi >= 0) friends[fi] = friends[fi].copy(unread = 0)
            // Group chat keys have the form "group-<id>", e.g. group 7 → "group-7", which is the
            // same key loadDemo seeds transcripts with.
            val gi = groups.indexOfFirst { "group-" + it.id == target.key }
            if (gi >= 0) groups[gi] = groups[gi].copy(unread = 0)
        }
    }

fun closeChat() {
    if (live) ChatManager.closeChat()
    else activeChat = null
}

fun send(key: String, text: String) {
    // The live path returns before the local append. The engine's message flow then delivers the
    // sent message.
    if (live) { ChatManager.sendMessage(text); return }
    val now = System.currentTimeMillis()
    val msg = UiMessage(UUID.randomUUID().toString(), text, mine = true, at = now, sent = true)
    // A new list is stored rather than appended in place, so the state map sees the entry change.
    transcripts[key] = messages(key) + msg
}

/**
 * In live mode the engine's draft gets the raw message. If the id is not in raw, the draft is set
 * to null.
 */
fun reply(m: UiMessage) { if (live) ChatManager.replyDraft.value = raw[m.id] else replyDraft = m }

fun cancelReply() { if (live) ChatManager.replyDraft.value = null else replyDraft = null }

/**
 * Only the user's own messages can enter edit mode; others are ignored.
 */
fun edit(m: UiMessage) { if (m.mine) editing = m }

fun commitEdit(text: String) {
        // editing is cleared before the engine call. If the message is not in raw, the edit state
        // is still cleared but nothing reaches the engine.
        val m = editing ?: return
        editing = null
        raw[m.id]?.let { ChatManager.editMessage(it, text) }
    }

fun delete(m: UiMessage) { raw[m.id]?.let { ChatManager.deleteMessage(it) } }

fun react(m: UiMessage, emoji: String) { raw[m.id]?.let { ChatManager.setReaction(it, emoji) } }

fun forward(m: UiMessage, targets: List<String>, added: String) { raw[m.id]?.let { ChatManager.forwardMessage(it, targets, added) } }

fun copy(m: UiMessage) {
        fun done(ok: Boolean, failed: String) = showToast(if (ok) L("Copied") else failed)
        // Copy whatever the message carries:
        //   • an image → the picture onto the clipboard
        //   • a document or video → fetched and copied in the background
        //   • anything else → its text.
        // A poll never counts as an image, even when it carries imageBase64.
        val image: BufferedImage? = if (m.pollId != null) null else
            m.imageBase64?.let { Media.decodeImage(it) }
        when {
            image != null -> done(Media.copyImageToClipboard(image), L("Could not copy the photo"))
            // Documents are copied only once they are no longer pending. Videos skip the "pending"
            // placeholder id.
            m.pollId == null && m.docId != null && !m.pending -> {
                scope.launch { copyDocument(m) }
            }
            m.pollId == null && m.videoId != null && m.videoId != "pending" -> {
                scope.launch { copyVideo(m) }
            }
            else -> {
                done(runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(m.text), null) }
                    .isSuccess, L("Could not copy"))
            }
        }
    }

fun saveMedia(m: UiMessage) { scope.launch { saveMediaFile(m) } }

fun sendImages(images: List<String>, caption: String = "") { if (live) ChatManager.sendImages(images, caption) }

fun sendDocument(b64: String, name: String, size: Int) { if (live) ChatManager.sendDocument(b64, name, size) }

fun sendImagesTo(key: String, images: List<String>, caption: String) {
        if (!live) return
        // Each image is shared separately to the single key. Only the first one carries the
        // caption, so for 3 images the caption appears once.
        images.forEachIndexed { i, b64 ->
            ChatManager.shareImage(listOf(key), b64, if (i == 0) caption else "")
        }
    }

fun shareImage(targets: List<String>, b64: String, caption: String) {
        if (live) ChatManager.shareImage(targets, b64, caption)
    }

fun shareVideo(targets: List<String>, b64: String, cover: String, caption: String) { if (live) ChatManager.shareVideo(targets, b64, caption) }

fun shareDocument(targets: List<String>, b64: String, name: String, size: Int, caption: String) { if (live) ChatManager.shareDocument(targets, b64, name, size, caption) }

fun showToast(text: String) {
        toast = text
        // A new toast cancels the previous timer, so each toast stays up 2200 ms from its own
        // showToast call rather than being cut short by an older timer.
        toastJob?.cancel()
        toastJob = scope.launch {
            kotlinx.coroutines.delay(2200)
            toast = null
        }
    }

fun refresh() {
        if (!live) return
        FriendManager.refresh()
        GroupManager.load()
    }

fun acceptIncoming() { ChatManager.acceptIncoming() }

fun rejectIncoming() { ChatManager.rejectIncoming() }

/**
 * Without an identity no call is attempted; the user only sees the toast.
 */
fun startCall(norritixId: String, name: String, video: Boolean) { if (live) CallManager.startCall(norritixId, name, video) else showToast(L("Calls need a linked identity")) }

fun addToCall(ids: List<String>) {
        val targets = FriendManager.friends.value.filter { it.uuid in ids }
        // Ids that do not match a known friend are ignored. If none match, nothing is called and
        // no toast appears.
        if (targets.isEmpty()) return
        // During a group session participants go to GroupCallManager, otherwise to the one-to-one
        // CallManager. A non-null result is error text shown as a toast.
        val err = if (groupSession != null) {
            // Those already in the call are not rung again.
            GroupCallManager.addParticipants(targets, groupParticipants.toSet() + groupConnected)
        } else {
            CallManager.addParticipants(targets)
        }
        err?.let { showToast(it) }
    }

fun startGroupCall(groupId: Int, name: String, video: Boolean) {
        if (!live) { showToast(L("Calls need a linked identity")); return }
        // callInProgress also counts ringing outgoing/incoming calls and unanswered group-call
        // invitations, not just connected calls.
        if (callInProgress) { showToast(L("You are already in a call")); return }
        GroupCallManager.start(groupId, name, video)
    }

fun openMeeting(groupId: Int, name: String, systemId: String?) {
        if (!live) { showToast(L("Calls need a linked identity")); return }
        if (callInProgress) { showToast(L("You are already in a call")); return }
        GroupCallManager.openMeeting(groupId, name, systemId)
    }

fun friendNameAction(f: FriendItem) {
        // 0 and any value outside 1..3 open the chat.
        when (nameTapAction) {
            1 -> startCall(f.id, f.name, false)
            2 -> startCall(f.id, f.name, true)
            3 -> dialog = Dialog.Profile(f.id)
            else -> openChat(ChatTarget(f.id, f.name))
        }
    }

fun acceptFriendRequest(norritixId: String, name: String) { FriendManager.acceptChatRequest(norritixId, name) }

fun declineFriendRequest(norritixId: String, name: String) { FriendManager.declineChatRequest(norritixId, name) }

fun blockFriendRequest(norritixId: String, name: String, permanent: Boolean) { FriendManager.blockChatRequest(norritixId, name, permanent) }

fun acceptGroupInvite(inviterId: String, inviterName: String, groupId: Int, groupName: String,
                          meetingStart: Long? = null, meetingEnd: Long? = null,
                          series: MeetingSeriesInfo? = null) {
        GroupManager.acceptInvite(inviterId, inviterName, groupId, groupName,
            meetingStart, meetingEnd, series)
    }

fun rejectGroupInvite(inviterId: String, groupId: Int, groupName: String) { GroupManager.rejectInvite(inviterId, groupId, groupName) }

fun reportNorritix(norritixId: String, reason: String) {
        showToast(L("Thank you — your report has been received and will be reviewed"))
        // The toast is shown before the request starts; a failed report replaces it with the reason.
        scope.launch { sendNorritixReport(norritixId, reason) }
    }

/**
 * The engine is stopped and the collectors cancelled before the lists are cleared, so no mirror
 * can refill them afterwards.
 */
fun unlink() {
        Engine.stop()
        mirrors?.cancel()
        ChatStore.clearAll()
        Identity.clearAll()
        friends.clear()
        groups.clear()
        transcripts.clear()
        pendingRequests.clear()
        activeChat = null
        dialog = null
        screen = Screen.FRIENDS
        hasIdentity = false
        friendsLoaded = false
    }

fun deleteMe(onDone: (String?) -> Unit) {
        // The id is read before launching, so the request uses the identity current at call time,
        // even if Identity is cleared while the request runs.
        val me = Identity.norritixId()
        scope.launch {
            // onDone receives null on success, otherwise the exception's message, which can itself
            // be null.
            val error = runCatching { SouverainsApi.deleteNorritix(me) }.exceptionOrNull()?.message
            onDone(error)
        }
    }

/**
 * Both managers are set together, so whichever kind of call is running follows the same minimize
 * toggle.
 */
fun minimizeCall(v: Boolean) { CallManager.minimized.value = v; GroupCallManager.minimized.value = v }

/** Opens the chat with a friend (or, unknown, with that id under the engine's name for it). */
fun openChatWith(norritixId: String) {
        val f = friends.firstOrNull { it.id == norritixId || it.norritixId == norritixId }
        openChat(ChatTarget(f?.id ?: norritixId, f?.name ?: FriendManager.nameOf(norritixId) ?: norritixId))
    }

/** First frame of [norritixId]'s about video at [index], fetched into the cache; null when unavailable. */
suspend fun aboutVideoFrame(norritixId: String, index: Int): ImageBitmap? = withContext(Dispatchers.IO) {
        val b64 = SouverainsApi.getAdditionalVideo(norritixId, index, Identity.norritixId()) ?: return@withContext null
        runCatching {
            val f = File(DesktopPlatform.cacheDir, "profile-video-${norritixId.take(8)}-$index.mp4")
            f.writeBytes(Base64.getDecoder().decode(b64))
            ProfileVideo.poster(f, 0.5)?.toComposeImageBitmap()
        }.getOrNull()
    }

}
