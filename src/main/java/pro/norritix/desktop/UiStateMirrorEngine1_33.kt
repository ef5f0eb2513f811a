package pro.norritix.desktop

import pro.norritix.shared.CallManager

internal suspend fun mirrorLocalVideo() {
    // Suspends while the flow is collected; cancel the caller to stop.
    CallManager.localVideo.collect(localVideoCollector)
}
