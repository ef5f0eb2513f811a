/*
 * Suspends while collecting Wording.useFriendFlow, passing each value to UseFriendCollector.
 */
package pro.norritix.desktop

import pro.norritix.shared.Wording

internal suspend fun watchUseFriend() {
	Wording.useFriendFlow.collect(
		UseFriendCollector
	)
}
