/*
 * Copies each active-call emission into UiState.activeCall as a CallItem built field by field from
 * the emitted value.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector
import pro.norritix.shared.CallNorritix

	internal object ActiveCallCollector :
		FlowCollector<CallNorritix?> {
		override suspend fun emit(
			value: CallNorritix?
		): Unit {
			UiState.activeCall =
				if (value != null) {
					CallItem(
						remoteId =
							value.remoteId
							,
						remoteName =
							value.remoteName
							,
						video =
							value.video
							,
						at =
							value.at
							,
						connected =
							value.connected
					)
				} else {
					// A null emission clears the active call from UiState.
					null
				}
		}
	}
