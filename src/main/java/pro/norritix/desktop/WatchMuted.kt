/*
 * Feeds GroupCallManager.muted to MutedCollector forever; only cancellation or an exception ends
 * it.
 */
package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

internal suspend fun watchMuted(): Nothing =
    GroupCallManager.muted.collect(MutedCollector)
