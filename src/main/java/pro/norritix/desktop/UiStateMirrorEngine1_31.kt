package pro.norritix.desktop

import kotlinx.coroutines.flow.combine
import pro.norritix.shared.GroupCallManager

internal suspend fun mirrorGroupScreenSharing() {
    // Suspends while the flow is collected; cancel the caller to stop.
    // A local screen frame on the bus counts as sharing too.
    GroupCallManager.screenSharing.combine(ScreenFrameBus.screen) { on, frame -> on || frame != null }
        .collect(groupScreenSharingCollector)
}
