/*
 * Feeds GroupCallManager.remoteVideos to RemoteVideosCollector forever; only cancellation or an
 * exception ends it.
 */
package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

internal suspend fun watchRemoteVideos(): Nothing =
    GroupCallManager.remoteVideos.collect(RemoteVideosCollector)
