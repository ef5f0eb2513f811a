package pro.norritix.shared

/** State of the open conversation: a live chat, or one still waiting for the peer's acceptance. */
enum class ChatStatus { ACTIVE, WAITING }

/** The conversation the user has open. [id] is the conversation key ("group-<id>" style keys for groups). */
data class ActiveChat(
    val id: String,
    val norritixId: String,
    val name: String,
    val groupId: Int? = null,
    val readOnly: Boolean = false,
    val status: ChatStatus = ChatStatus.ACTIVE,
    val systemId: String? = null,
)

/** One member's reaction to a group message. */
data class MemberReaction(val norritixId: String, val name: String, val emoji: String)

/** A repeating meeting: one occurrence every [everyDays] days, [count] times in all. */
data class MeetingSeriesInfo(val everyDays: Int, val count: Int) {
    val label: String
        get() = when (everyDays) {
            1 -> L("Every day, {0} times", count)
            7 -> L("Every week, {0} times", count)
            14 -> L("Every two weeks, {0} times", count)
            else -> L("Every {0} days, {1} times", everyDays, count)
        }
}

/** Values a new meeting dialog starts from (start in epoch seconds). */
data class MeetingPrefill(val name: String = "", val start: Long? = null, val durationMinutes: Int = MeetingRules.TERM)

/**
 * A message of a conversation, as stored by [ChatStore] and shown by the desktop. Times are epoch ms,
 * meeting times epoch seconds, [liveUntil] epoch seconds.
 */
data class ChatMessage(
    val id: String,
    val text: String,
    val mine: Boolean,
    val at: Long,
    val system: Boolean = false,
    val alert: Boolean = false,
    val senderName: String? = null,
    val senderCode: String? = null,
    val imageBase64: String? = null,
    val sent: Boolean = false,
    val read: Boolean = false,
    val edited: Boolean = false,
    val reaction: String? = null,
    val norritixReaction: String? = null,
    val groupReactions: List<MemberReaction> = emptyList(),
    val friendRequest: Boolean = false,
    val groupInvite: Boolean = false,
    val groupId: Int? = null,
    val groupName: String? = null,
    val meetingStart: Long? = null,
    val meetingEnd: Long? = null,
    val meetingSeries: MeetingSeriesInfo? = null,
    val quotedAuthorName: String? = null,
    val quotedText: String? = null,
    val quotedForward: Boolean = false,
    val quotedImageBase64: String? = null,
    val docId: String? = null,
    val docName: String? = null,
    val docSize: Int? = null,
    val videoId: String? = null,
    val pollId: Int? = null,
    val audioBase64: String? = null,
    val audioDuration: Double? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val liveUntil: Double? = null,
    val locationEnded: Boolean = false,
    val contactName: String? = null,
    val pending: Boolean = false,
    /** Norritix id of the author (mine: my own id). */
    val senderId: String? = null,
)

/** A chat request from someone who is not yet a friend, shown as a popup. */
data class IncomingChat(val norritixId: String, val name: String, val at: Long)

/** A chat request waiting for my answer. [status] is the requester's about text. */
data class ChatRequest(val norritixId: String, val name: String, val status: String, val at: Long)

/** An invitation to a group or meeting waiting for my answer. Meeting times in epoch seconds. */
data class GroupInvite(
    val from: String,
    val inviterName: String,
    val at: Long,
    val groupName: String,
    val groupId: Int,
    val meetingStart: Long? = null,
    val meetingEnd: Long? = null,
    val meetingSeries: MeetingSeriesInfo? = null,
)

/** Someone joined a group (accepted its invite). */
data class MemberJoin(val groupId: Int, val uuid: String, val name: String, val publicKey: String)

/** A running live-location share of the open chat; [until] in epoch seconds. */
data class LiveShare(val msgId: String, val key: String, val until: Double)

/** A one-to-one call, outgoing, ringing here, or connected. */
data class CallNorritix(
    val callId: String,
    val remoteId: String,
    val remoteName: String,
    val video: Boolean,
    val at: Long,
    val connected: Boolean = false,
)

/** The group call or meeting I am in. */
data class GroupCallSession(
    val callId: String,
    val groupId: Int,
    val name: String,
    val systemId: String?,
    val video: Boolean,
    val meeting: Boolean,
    val at: Long,
)

/** A group call that rings here. */
data class IncomingGroupCall(
    val callId: String,
    val groupId: Int,
    val name: String,
    val fromId: String,
    val fromName: String,
    val video: Boolean,
    val at: Long,
)
