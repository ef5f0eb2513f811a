package pro.norritix.shared

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The conversations: the open chat and its messages, sending and receiving `chat.*` events, unread counts and
 * the live-location share. A peer chat is keyed by the peer's norritixId, a group chat by [groupKey].
 * Group events carry "groupId" in their data.
 */
object ChatManager {
    private const val TAG = "ChatManager"
    private val lock = Any()
    private var scope: CoroutineScope? = null
    /** Everything sent goes out one by one, in order (a message before its edit, a forward before its comment). */
    private var outbox: Channel<suspend () -> Unit>? = null
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    private val _active = MutableStateFlow<ActiveChat?>(null)
    private val _incoming = MutableStateFlow<IncomingChat?>(null)
    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 16)
    private val _unread = MutableStateFlow<Map<String, Int>>(emptyMap())
    private val _liveShare = MutableStateFlow<LiveShare?>(null)
    private val _stored = MutableStateFlow(0)

    /** Messages of the open chat, oldest first. */
    val messages: StateFlow<List<ChatMessage>> = _messages
    val activeChat: StateFlow<ActiveChat?> = _active
    /** The message the next [sendMessage] quotes. */
    val replyDraft = MutableStateFlow<ChatMessage?>(null)
    /** The message being edited; cleared when the chat changes and after [editMessage]. */
    val editing = MutableStateFlow<ChatMessage?>(null)
    /** The oldest chat request still waiting for my answer. */
    val incoming: StateFlow<IncomingChat?> = _incoming
    /** Short localized texts to show as a toast. */
    val notices: SharedFlow<String> = _notices
    /** Unread count per conversation key. */
    val unread: StateFlow<Map<String, Int>> = _unread
    /** My running live-location share. */
    val liveShare: StateFlow<LiveShare?> = _liveShare
    /** Counts the changes of stored conversations (any chat), for views that read them from disk. */
    val stored: StateFlow<Int> = _stored

    /** Conversation key of a group: "group-<id>" on the default system, "group-<id>@<systemId>" on another. */
    fun groupKey(groupId: Int, systemId: String?): String =
        if (systemId == null || systemId == NorritixSystems.defaultSystem().id) "group-$groupId" else "group-$groupId@$systemId"

    /** The system id in a key made by [groupKey] (null for the default system). */
    fun groupSystemIdFrom(key: String): String? =
        if (key.startsWith("group-")) key.substringAfter('@', "").ifEmpty { null } else null

    /** The group id in a key made by [groupKey], null for a peer key. */
    fun groupIdFrom(key: String): Int? =
        if (key.startsWith("group-")) key.removePrefix("group-").substringBefore('@').toIntOrNull() else null

    /** The system of a friend or of a group key, null when unknown. */
    fun knownSystem(norritixId: String): NorritixSystem? = when {
        groupIdFrom(norritixId) != null -> groupSystemIdFrom(norritixId).let { if (it == null) NorritixSystems.defaultSystem() else NorritixSystems.byId(it) }
        FriendManager.isFriend(norritixId) -> NorritixSystems.defaultSystem()
        else -> null
    }

    /** Called by Engine.start / Engine.stop. */
    fun start(scope: CoroutineScope) {
        if (this.scope != null) return
        val s = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
        this.scope = s
        _unread.value = ChatStore.unread().filterValues { it > 0 }
        val box = Channel<suspend () -> Unit>(Channel.UNLIMITED)
        outbox = box
        s.launch { for (job in box) runCatching { job() }.onFailure { Log.w(TAG, "send: $it") } }
        s.launch(start = CoroutineStart.UNDISPATCHED) {
            SignalingClient.signals.collect { sig ->
                if (sig.type.startsWith("chat.")) runCatching { receive(sig) }.onFailure { Log.w(TAG, "${sig.type}: $it") }
            }
        }
        s.launch(start = CoroutineStart.UNDISPATCHED) {
            var before = 0
            FriendManager.pendingIn.collect { list ->
                if (list.size < before) ChatNotifier.clearIncomingChat()
                before = list.size
                _incoming.value = list.minByOrNull { it.at }?.let { IncomingChat(it.norritixId, it.name, it.at) }
            }
        }
        s.launch(start = CoroutineStart.UNDISPATCHED) { FriendManager.friends.collect { refreshStatus() } }
    }

    fun stop() {
        scope?.cancel(); scope = null; outbox?.close(); outbox = null
        _messages.value = emptyList(); _active.value = null; _incoming.value = null
        _unread.value = emptyMap(); _liveShare.value = null
        replyDraft.value = null; editing.value = null
    }

    // ---- opening and closing ----

    /** Opens the chat with a peer; it waits for their acceptance unless they are a friend (unknown: asks them). */
    fun startChat(key: String, name: String) {
        groupIdFrom(key)?.let { return startGroupChat(it, name, groupSystemIdFrom(key), false) }
        if (!FriendManager.knows(key)) FriendManager.request(key, name)
        open(ActiveChat(key, key, name, status = statusOf(key)))
    }

    fun startGroupChat(groupId: Int, name: String, systemId: String?, readOnly: Boolean) {
        val key = groupKey(groupId, systemId)
        open(ActiveChat(key, key, name, groupId = groupId, readOnly = readOnly, systemId = systemId))
    }

    fun closeChat() {
        _active.value = null; _messages.value = emptyList()
        replyDraft.value = null; editing.value = null
    }

    private fun open(chat: ActiveChat) {
        if (_active.value?.id != chat.id) { replyDraft.value = null; editing.value = null }
        synchronized(lock) { _active.value = chat; _messages.value = ChatStore.load(chat.id) }
        markRead(chat.id)
    }

    private fun statusOf(key: String) = if (FriendManager.isFriend(key)) ChatStatus.ACTIVE else ChatStatus.WAITING

    private fun refreshStatus() {
        val a = _active.value ?: return
        if (a.groupId == null && a.status != statusOf(a.id)) _active.value = a.copy(status = statusOf(a.id))
    }

    /** Marks the incoming messages of [key] read, tells a 1:1 sender, resets the unread count. */
    private fun markRead(key: String) {
        val ids = mutableListOf<String>()
        mutate(key) { l -> l.map { if (!it.mine && !it.read) it.copy(read = true).also { m -> ids += m.id } else it } }
        if (ids.isNotEmpty() && groupIdFrom(key) == null) relay(key, "chat.read", JSONObject().put("ids", JSONArray(ids)))
        setUnread(key, 0)
        ChatNotifier.clearFor(key)
    }

    // ---- sending ----

    fun sendMessage(text: String) {
        val key = _active.value?.id ?: return
        val q = replyDraft.value
        replyDraft.value = null
        deliver(key, newMessage(text).copy(quotedAuthorName = q?.let { authorOf(it) }, quotedText = q?.text,
            quotedImageBase64 = q?.imageBase64))
    }

    fun editMessage(m: ChatMessage, text: String) {
        editing.value = null
        val key = _active.value?.id ?: return
        if (!m.mine) return
        update(key, m.id) { it.copy(text = text, edited = true) }
        relay(key, "chat.edit", JSONObject().put("id", m.id).put("text", text))
    }

    /** Deletes [m] here, and for everyone when it is mine. */
    fun deleteMessage(m: ChatMessage) {
        val key = _active.value?.id ?: return
        mutate(key) { l -> l.filter { it.id != m.id } }
        if (m.mine) relay(key, "chat.delete", JSONObject().put("id", m.id))
    }

    /** Sets my reaction to [m]; the same emoji again (or "") removes it. */
    fun setReaction(m: ChatMessage, emoji: String) {
        val key = _active.value?.id ?: return
        val me = Identity.norritixId()
        val group = groupIdFrom(key) != null
        val current = if (group) m.groupReactions.find { it.norritixId == me }?.emoji else m.reaction
        val e = emoji.takeIf { it.isNotEmpty() && it != current }
        update(key, m.id) {
            if (group) it.copy(groupReactions = react(it.groupReactions, me, Identity.name(), e)) else it.copy(reaction = e)
        }
        relay(key, "chat.react", JSONObject().put("id", m.id).put("emoji", e ?: ""))
    }

    /** Sends a copy of [m] to each conversation key in [targets], followed by [added] when not blank. */
    fun forwardMessage(m: ChatMessage, targets: List<String>, added: String) {
        for (key in targets) {
            deliver(key, newMessage(m.text).copy(imageBase64 = m.imageBase64, docId = m.docId, docName = m.docName,
                docSize = m.docSize, videoId = m.videoId, audioBase64 = m.audioBase64, audioDuration = m.audioDuration,
                latitude = m.latitude, longitude = m.longitude, contactName = m.contactName,
                quotedForward = true, quotedAuthorName = authorOf(m)))
            if (added.isNotBlank()) deliver(key, newMessage(added))
        }
    }

    /** Sends each image as a message in the open chat; the caption goes with the first. */
    fun sendImages(images: List<String>, caption: String) {
        val key = _active.value?.id ?: return
        images.forEachIndexed { i, b64 -> deliver(key, newMessage(if (i == 0) caption else "").copy(imageBase64 = b64)) }
    }

    /** Sends a voice message (MP3 as base64) lasting [durationSeconds] in the open chat. */
    fun sendVoice(audioBase64: String, durationSeconds: Double) {
        val key = _active.value?.id ?: return
        deliver(key, newMessage("").copy(audioBase64 = audioBase64, audioDuration = durationSeconds))
    }

    fun sendDocument(b64: String, name: String, size: Int) {
        val key = _active.value?.id ?: return
        shareDocument(listOf(key), b64, name, size, "")
    }

    fun shareImage(targets: List<String>, b64: String, caption: String) =
        targets.forEach { deliver(it, newMessage(caption).copy(imageBase64 = b64)) }

    fun shareVideo(targets: List<String>, b64: String, caption: String) =
        upload(targets, b64, "video.mp4", newMessage(caption)) { m, id -> m.copy(videoId = id) }

    fun shareDocument(targets: List<String>, b64: String, name: String, size: Int, caption: String) =
        upload(targets, b64, name, newMessage(caption).copy(docName = name, docSize = size)) { m, id -> m.copy(docId = id) }

    fun sendLocation(lat: Double, lon: Double, text: String) {
        val key = _active.value?.id ?: return
        deliver(key, newMessage(text).copy(latitude = lat, longitude = lon))
    }

    /** Starts sharing my position in the open chat for [durationSeconds]; [liveShare] is set on return. */
    fun startLiveLocation(lat: Double, lon: Double, text: String, durationSeconds: Long) {
        val key = _active.value?.id ?: return
        val until = System.currentTimeMillis() / 1000.0 + durationSeconds
        val m = newMessage(text).copy(latitude = lat, longitude = lon, liveUntil = until)
        _liveShare.value = LiveShare(m.id, key, until)
        deliver(key, m)
    }

    /** Moves the live-location message to a new position, here and at the peer. */
    fun pushLiveLocation(lat: Double, lon: Double) {
        val s = _liveShare.value ?: return
        live(s, lat, lon, false)
    }

    fun stopLiveLocation() {
        val s = _liveShare.value ?: return
        _liveShare.value = null
        val m = ChatStore.load(s.key).find { it.id == s.msgId } ?: return
        live(s, m.latitude ?: 0.0, m.longitude ?: 0.0, true)
    }

    private fun live(s: LiveShare, lat: Double, lon: Double, ended: Boolean) {
        update(s.key, s.msgId) { it.copy(latitude = lat, longitude = lon, locationEnded = ended) }
        relay(s.key, "chat.live", JSONObject().put("msgId", s.msgId).put("lat", lat).put("lon", lon)
            .put("until", s.until).put("ended", ended))
    }

    // ---- requests, history, meetings ----

    fun acceptIncoming() { _incoming.value?.let { FriendManager.acceptChatRequest(it.norritixId, it.name) } }
    fun rejectIncoming() { _incoming.value?.let { FriendManager.declineChatRequest(it.norritixId, it.name) } }

    /** Deletes the stored messages of a conversation (here only). */
    fun clearChatHistory(id: String) {
        synchronized(lock) {
            ChatStore.delete(id)
            if (_active.value?.id == id) _messages.value = emptyList()
        }
        setUnread(id, 0)
    }

    fun clearGroupHistory(groupId: Int, name: String) {
        clearChatHistory(keyOfGroup(groupId))
        notice(L("Chat history of {0} cleared", name))
    }

    /** Deletes my messages in a group, for everyone. */
    fun clearOwnGroupMessages(groupId: Int) {
        val key = keyOfGroup(groupId)
        val mine = ChatStore.load(key).filter { it.mine }.map { it.id }.toSet()
        mutate(key) { l -> l.filter { it.id !in mine } }
        mine.forEach { relay(key, "chat.delete", JSONObject().put("id", it)) }
    }

    fun noteMeetingEntered(profile: SouverainsApi.GroupProfile) = GroupManager.history(profile, HistoryKind.MEETING_ENTERED)

    /** Enters or leaves the running meeting. */
    fun setMeetingPresence(profile: SouverainsApi.GroupProfile, present: Boolean) =
        meetingCall(profile, if (present) HistoryKind.MEETING_ENTERED else HistoryKind.MEETING_LEFT) {
            SouverainsApi.setMeetingPresence(Identity.norritixId(), profile.id, present)
        }

    /** Says whether I will attend the coming meeting. */
    fun setAttendance(profile: SouverainsApi.GroupProfile, attending: Boolean) =
        meetingCall(profile, if (attending) HistoryKind.MEETING_ATTEND else HistoryKind.MEETING_ABSENT) {
            SouverainsApi.setAttendance(Identity.norritixId(), profile.id, attending)
        }

    private fun meetingCall(p: SouverainsApi.GroupProfile, kind: HistoryKind, call: suspend () -> Result<Unit>) {
        scope?.launch {
            call().onSuccess { GroupManager.history(p, kind) }.onFailure { notice(L("Couldn't reach the server")); Log.w(TAG, "$kind: $it") }
        }
    }

    internal fun notice(text: String) { _notices.tryEmit(text) }

    // ---- receiving ----

    private fun receive(s: Signal) {
        val d = s.data
        val gid = if (d.has("groupId")) d.getInt("groupId") else null
        val key = gid?.let { groupKey(it, null) } ?: s.from
        when (s.type) {
            "chat.msg" -> incomingMessage(s, key, gid)
            "chat.read" -> {
                val a = d.getJSONArray("ids")
                val ids = (0 until a.length()).map(a::getString).toSet()
                mutate(key) { l -> l.map { if (it.mine && it.id in ids) it.copy(read = true, sent = true) else it } }
            }
            "chat.edit" -> update(key, d.getString("id")) {
                if (it.senderId == s.from) it.copy(text = d.getString("text"), edited = true) else it
            }
            "chat.delete" -> mutate(key) { l -> l.filterNot { it.id == d.getString("id") && it.senderId == s.from } }
            "chat.react" -> {
                val e = d.optString("emoji").ifEmpty { null }
                update(key, d.getString("id")) {
                    if (gid == null) it.copy(norritixReaction = e) else it.copy(groupReactions = react(it.groupReactions, s.from, s.fromName, e))
                }
            }
            "chat.live" -> update(key, d.getString("msgId")) {
                if (it.senderId != s.from) it
                else it.copy(latitude = d.getDouble("lat"), longitude = d.getDouble("lon"), liveUntil = d.optDouble("until"),
                    locationEnded = d.optBoolean("ended"))
            }
        }
    }

    private fun incomingMessage(s: Signal, key: String, gid: Int?) {
        if (gid == null && FriendManager.isBlocked(s.from)) return
        val raw = ChatStore.fromJson(s.data.getJSONObject("msg"))
        val sender = (if (gid == null) FriendManager.nameOf(s.from) else null) ?: raw.senderName ?: s.fromName
        val m = raw.copy(mine = false, read = false, pending = false, sent = true, senderId = s.from, senderName = sender)
        var fresh = false
        mutate(key) { l -> if (l.any { it.id == m.id }) l else { fresh = true; l + m } }
        if (!fresh) return
        val title = nameFor(key, s.fromName)
        HistoryStore.add(key, title, HistoryKind.CHAT, groupId = gid)
        val open = _active.value?.id == key
        if (open) markRead(key) else setUnread(key, (_unread.value[key] ?: 0) + 1)
        if (!open || !AppFocus.foreground.value) {
            ChatNotifier.post(key, title, if (gid != null) "$sender: ${preview(m)}" else preview(m), gid, s.from)
        }
    }

    // ---- helpers ----

    private fun newMessage(text: String) = ChatMessage(UUID.randomUUID().toString(), text, mine = true,
        at = System.currentTimeMillis(), senderName = Identity.name(), senderId = Identity.norritixId(), pending = true)

    /** Stores [m] (mine) in conversation [key] and relays it. */
    private fun deliver(key: String, m: ChatMessage) {
        place(key, m)
        outbox?.trySend { transmit(key, m) }
    }

    private fun place(key: String, m: ChatMessage) {
        mutate(key) { it + m }
        HistoryStore.add(key, nameFor(key, key), HistoryKind.CHAT, groupId = groupIdFrom(key), systemId = groupSystemIdFrom(key))
    }

    /** Relays [m] as the receiver stores it; then it is sent (or no longer pending when the server refused). */
    private suspend fun transmit(key: String, m: ChatMessage) {
        val gid = groupIdFrom(key)
        val data = JSONObject().put("msg", ChatStore.toJson(m.copy(mine = false, pending = false, sent = true)))
        val ok = if (gid != null) SignalingClient.postGroup(gid, "chat.msg", data.put("groupId", gid))
        else SignalingClient.post(key, "chat.msg", data)
        update(key, m.id) { it.copy(pending = false, sent = ok) }
    }

    /** Places a pending message in each target, uploads [b64] once, then fills the id in with [fill] and relays. */
    private fun upload(targets: List<String>, b64: String, name: String, draft: ChatMessage, fill: (ChatMessage, String) -> ChatMessage) {
        val placed = targets.map { it to draft.copy(id = UUID.randomUUID().toString()) }
        placed.forEach { (k, m) -> place(k, m) }
        scope?.launch {
            SouverainsApi.putChatDoc(Identity.norritixId(), b64, name).onSuccess { id ->
                placed.forEach { (k, m) -> val full = fill(m, id); update(k, m.id) { full }; outbox?.trySend { transmit(k, full) } }
            }.onFailure {
                placed.forEach { (k, m) -> mutate(k) { l -> l.filter { it.id != m.id } } }
                notice(L("Couldn't send {0}", name))
            }
        }
    }

    private fun relay(key: String, type: String, data: JSONObject) {
        val gid = groupIdFrom(key)
        outbox?.trySend { if (gid != null) SignalingClient.postGroup(gid, type, data.put("groupId", gid)) else SignalingClient.post(key, type, data) }
    }

    /** Applies [f] to the stored messages of [key], saves them and refreshes [messages] when that chat is open. */
    private fun mutate(key: String, f: (List<ChatMessage>) -> List<ChatMessage>) = synchronized(lock) {
        val old = ChatStore.load(key)
        val new = f(old)
        if (new != old) { ChatStore.save(key, new); _stored.value++ }
        if (_active.value?.id == key) _messages.value = new
    }

    private fun update(key: String, id: String, f: (ChatMessage) -> ChatMessage) =
        mutate(key) { l -> l.map { if (it.id == id) f(it) else it } }

    private fun setUnread(key: String, n: Int) = synchronized(lock) {
        if ((_unread.value[key] ?: 0) != n) {
            ChatStore.setUnread(key, n)
            _unread.update { if (n == 0) it - key else it + (key to n) }
        }
    }

    private fun react(list: List<MemberReaction>, id: String, name: String, emoji: String?) =
        list.filter { it.norritixId != id } + listOfNotNull(emoji?.let { MemberReaction(id, name, it) })

    private fun authorOf(m: ChatMessage) = if (m.mine) Identity.name() else m.senderName ?: _active.value?.name

    private fun nameFor(key: String, fallback: String): String =
        groupIdFrom(key)?.let { GroupManager.byId(it)?.name } ?: FriendManager.nameOf(key)
            ?: _active.value?.takeIf { it.id == key }?.name ?: fallback

    private fun preview(m: ChatMessage) = m.text.ifEmpty {
        when {
            m.videoId != null -> L("Video")
            m.imageBase64 != null -> L("Photo")
            m.docName != null -> m.docName
            m.audioBase64 != null -> L("Voice message")
            m.latitude != null -> L("Location")
            else -> ""
        }
    }

    private fun keyOfGroup(groupId: Int) = groupKey(groupId, GroupManager.byId(groupId)?.systemId)
}
