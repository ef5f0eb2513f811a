/*
 * Increments UiState.profileVersion once per emission and ignores the emitted Unit value.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

	internal object ProfileVersionCollector :
		FlowCollector<Unit> {
		override suspend fun emit(
			value: Unit
		): Unit {
			UiState.profileVersion++
		}
	}
