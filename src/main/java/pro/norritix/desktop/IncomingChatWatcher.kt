/*
 * Suspends while collecting ChatManager.incoming, passing each value to IncomingChatCollector.
 */
package pro.norritix.desktop

import pro.norritix.shared.ChatManager

internal suspend fun watchIncomingChat() {
	ChatManager.incoming.collect(IncomingChatCollector)
}
