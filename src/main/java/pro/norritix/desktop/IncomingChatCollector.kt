/*
 * Turns each incoming-chat emission into an IncomingRequest holding its norritixId and name, and
 * stores it in UiState.incoming.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector
import pro.norritix.shared.IncomingChat

	internal object IncomingChatCollector :
		FlowCollector<IncomingChat?> {
		override suspend fun emit(
			value: IncomingChat?
		): Unit {
			UiState.incoming =
				if (value != null) {
					IncomingRequest(
						norritixId =
							value.norritixId
							,
						name =
							value.name
					)
				} else {
					// A null emission clears the pending request.
					null
				}
		}
	}
