package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

/**
 * Suspends the caller for as long as memberImages keeps emitting values.
 */
private suspend fun watchMemberImages() =
    GroupCallManager.memberImages.collect(MemberImagesCollector)
