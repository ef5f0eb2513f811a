package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

internal suspend fun mirrorGroupIncoming() {
    // Suspends while the flow is collected; cancel the caller to stop.
    GroupCallManager.incoming.collect(groupIncomingCollector)
}
