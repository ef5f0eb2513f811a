/*
 * Feeds GroupCallManager.memberImages to MemberImagesCollector forever; only cancellation or an
 * exception ends it.
 */
package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

internal suspend fun watchMemberImages(): Nothing =
    GroupCallManager.memberImages.collect(MemberImagesCollector)
