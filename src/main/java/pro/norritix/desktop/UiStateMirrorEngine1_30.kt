package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

internal suspend fun mirrorGroupScreenSharer() {
    // Suspends while the flow is collected; cancel the caller to stop.
    GroupCallManager.screenSharer.collect(groupScreenSharerCollector)
}
