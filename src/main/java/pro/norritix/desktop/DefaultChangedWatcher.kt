/*
 * Suspends while collecting defaultChanged, passing each emission to FriendsResetCollector.
 */
package pro.norritix.desktop

import pro.norritix.shared.NorritixSystems

internal suspend fun watchDefaultChanged() {
	NorritixSystems.defaultChanged.collect(
		FriendsResetCollector
	)
}
