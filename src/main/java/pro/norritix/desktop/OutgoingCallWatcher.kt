/*
 * Suspends while collecting CallManager.outgoing, passing each value to OutgoingCallCollector.
 */
package pro.norritix.desktop

import pro.norritix.shared.CallManager

internal suspend fun watchOutgoingCall() {
	CallManager.outgoing.collect (
		OutgoingCallCollector
	)
}
