/*
 * Feeds GroupCallManager.connected to ConnectedIdsCollector forever; only cancellation or an
 * exception ends it.
 */
package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

internal suspend fun watchConnectedIds(): Nothing =
    GroupCallManager.connected.collect(ConnectedIdsCollector)
