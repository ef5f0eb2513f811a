/*
 * Feeds GroupCallManager.names to MemberNamesCollector forever; only cancellation or an exception
 * ends it.
 */
package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

internal suspend fun watchMemberNames(): Nothing =
    GroupCallManager.names.collect(MemberNamesCollector)
