/*
 * On each emission, copies Wording.useFriend into UiState, reading that property instead of the
 * emitted Boolean.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector
import pro.norritix.shared.Wording

	internal object UseFriendCollector :
		FlowCollector<Boolean> {
		override suspend fun emit(
			value: Boolean
		): Unit {
			UiState.useFriendWording = Wording.useFriend
		}
	}
