package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

internal suspend fun mirrorGroupScreenSharing() {
    // Suspends while the flow is collected; cancel the caller to stop.
    GroupCallManager.screenSharing.collect(groupScreenSharingCollector)
}
