/*
 * Feeds GroupCallManager.localVideo to LocalVideoCollector forever; only cancellation or an
 * exception ends it.
 */
package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

internal suspend fun watchLocalVideo(): Nothing =
    GroupCallManager.localVideo.collect(LocalVideoCollector)
