package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

/**
 * Suspends the caller for as long as connectedIds keeps emitting values.
 */
private suspend fun watchConnectedIds() =
    GroupCallManager.connectedIds.collect(ConnectedIdsCollector)
