/*
 * On each emission, marks friends as not loaded and increments UiState.profileVersion.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

	internal object FriendsResetCollector :
		FlowCollector<Unit> {
		override suspend fun emit(
			value: Unit
		): Unit {
			UiState.friendsLoaded = false
			UiState.profileVersion++
		}
	}
