/*
 * Feeds GroupCallManager.participants to groupParticipantsCollector forever; only cancellation or
 * an exception ends it.
 */
package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

internal suspend fun watchParticipants(): Nothing =
    GroupCallManager.participants.collect(groupParticipantsCollector)
