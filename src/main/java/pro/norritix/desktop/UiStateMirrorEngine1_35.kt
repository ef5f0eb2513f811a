package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

internal suspend fun mirrorGroupSession() {
    // Suspends while the flow is collected; cancel the caller to stop.
    GroupCallManager.session.collect(groupSessionCollector)
}
