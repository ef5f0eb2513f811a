package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

/**
 * Suspends the caller for as long as memberNames keeps emitting values.
 */
private suspend fun watchMemberNames() =
    GroupCallManager.memberNames.collect(MemberNamesCollector)
