package pro.norritix.desktop

import pro.norritix.shared.CallManager

/**
 * Suspends until the flow completes or the calling coroutine is cancelled.
 */
internal suspend fun collectRemoteOnHold() {
    CallManager.remoteOnHold.collect(remoteOnHoldCollector)
}
