package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

/**
 * Suspends the caller for as long as muted keeps emitting values.
 */
private suspend fun watchMuted() =
    GroupCallManager.muted.collect(MutedCollector)
