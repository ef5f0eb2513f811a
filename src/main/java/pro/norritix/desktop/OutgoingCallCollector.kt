/*
 * Copies each outgoing-call emission into UiState.outgoingCall as a CallItem built field by field
 * from the emitted value.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector
import pro.norritix.shared.CallNorritix

	internal object OutgoingCallCollector :
		FlowCollector<CallNorritix?> {
		override suspend fun emit(
			value: CallNorritix?
		): Unit {
			UiState.outgoingCall =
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
					// A null emission clears the outgoing call from UiState.
					null
				}
		}
	}
