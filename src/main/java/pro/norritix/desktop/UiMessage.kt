/*
 * Holds one message as an immutable value for the desktop UI, gathering its text, sender, delivery
 * state, reactions and quote with optional images, documents, audio, location, polls and meeting
 * times in one flat record.
 */
package pro.norritix.desktop

import pro.norritix.shared.MeetingSeriesInfo
import pro.norritix.shared.MemberReaction

/**
 * Every field except id, text, mine and at has a default, so a plain message needs only those
 * four. Unused parts stay null, false or empty. As a data class it can be updated through copy().
 */
data class UiMessage(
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
)
