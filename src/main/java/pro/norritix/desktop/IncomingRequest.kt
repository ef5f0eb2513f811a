package pro.norritix.desktop

import pro.norritix.shared.MeetingSeriesInfo

/**
 * As a data class, equality compares every field. A CHAT request carries the requester's about text in
 * [status]; a GROUP invitation carries the group and, for a meeting, its times (epoch seconds).
 */
data class IncomingRequest(
    val type: RequestType = RequestType.CHAT,
    val norritixId: String,
    val name: String,
    val status: String = "",
    val at: Long = 0L,
    val groupName: String? = null,
    val groupId: Int? = null,
    val isFromGroup: Boolean = false,
    val meetingStart: Long? = null,
    val meetingEnd: Long? = null,
    val meetingSeries: MeetingSeriesInfo? = null,
)
