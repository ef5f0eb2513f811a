/*
 * Suspends while collecting CallManager.incoming, passing each value to IncomingCallCollector.
 */
package pro.norritix.desktop

import pro.norritix.shared.CallManager

internal suspend fun watchIncomingCall() {
	CallManager.incoming.collect(
		IncomingCallCollector
	)
}
