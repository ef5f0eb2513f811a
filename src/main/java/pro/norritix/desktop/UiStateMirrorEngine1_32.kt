package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

/** Comptes muets relayés par l'appel de groupe. */
internal suspend fun mirrorGroupRemoteMuted() {
    // Suspends while the flow is collected; cancel the caller to stop.
    GroupCallManager.remoteMuted.collect(groupRemoteMutedCollector)
}
