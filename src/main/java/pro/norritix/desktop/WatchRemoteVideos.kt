package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

/**
 * Suspends the caller for as long as remoteVideos keeps emitting values.
 */
private suspend fun watchRemoteVideos() =
    GroupCallManager.remoteVideos.collect(RemoteVideosCollector)
