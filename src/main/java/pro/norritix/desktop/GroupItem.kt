package pro.norritix.desktop

import pro.norritix.shared.ChatManager

data class GroupItem(
    val id: Int,
    val name: String,
    val imageBase64: String? = null,
    val isAdmin: Boolean = false,
    val unread: Int = 0,
    val systemId: String? = null,
    /** Non-null = a "group" row that is really a meeting room. */
    val meetingStart: Long? = null,
    val meetingEnd: Long? = null,
    val meetingAbsent: Boolean = false,
    val meetingActive: Boolean = true,
    /** How many callers are present in the meeting. */
    val meetingPresent: Int = 0,
) {
    /**
     * Only meetingStart decides this, so a row with meetingEnd but no start is a plain group.
     */
    val isMeeting: Boolean get() = meetingStart != null
    /**
     * A getter, not a constructor property, so equals(), hashCode() and copy() ignore it.
     */
    val key: String
        get() = ChatManager.groupKey(id, systemId)
}
