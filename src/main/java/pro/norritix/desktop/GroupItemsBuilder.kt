/*
 * Turns API group profiles into GroupItem rows, one per profile in the same order, adding an admin
 * flag and an unread count.
 */
package pro.norritix.desktop

import pro.norritix.shared.ChatManager
import pro.norritix.shared.NorritixSystems
import pro.norritix.shared.SouverainsApi

/**
 * A row is marked admin when adminUuid equals this user's id for the group's system, ignoring
 * case; a group with no unread entry gets 0.
 */
internal fun buildGroupItems(
    groups: List<SouverainsApi.GroupProfile>,
    unread: Map<String, Int>
): List<GroupItem> = groups.map { g ->
    GroupItem(
        g.id, g.name, g.imageBase64,
        g.adminUuid.equals(NorritixSystems.myIdFor(g.systemId), ignoreCase = true),
        unread[ChatManager.groupKey(g.id, g.systemId)] ?: 0,
        g.systemId,
        g.meetingStart, g.meetingEnd, g.meetingAbsent, g.meetingActive, g.meetingPresent
    )
}
