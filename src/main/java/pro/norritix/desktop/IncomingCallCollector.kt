/*
 * Copies each incoming-call emission into UiState.incomingCall as a CallItem built field by field
 * from the emitted value.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector
import pro.norritix.shared.CallNorritix

	internal object IncomingCallCollector :
		FlowCollector<CallNorritix?> {
		override suspend fun emit(
			value: CallNorritix?
		): Unit {
			UiState.incomingCall =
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
					// A null emission clears the incoming call from UiState.
					null
				}
		}
	}
