package pro.norritix.desktop

import pro.norritix.shared.CallManager

internal suspend fun mirrorRemoteVideo() {
    // Suspends while the flow is collected; cancel the caller to stop.
    CallManager.remoteVideo.collect(remoteVideoCollector)
}
