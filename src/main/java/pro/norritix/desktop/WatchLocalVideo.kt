package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

/**
 * Suspends the caller for as long as localVideo keeps emitting values.
 */
private suspend fun watchLocalVideo() =
    GroupCallManager.localVideo.collect(LocalVideoCollector)
