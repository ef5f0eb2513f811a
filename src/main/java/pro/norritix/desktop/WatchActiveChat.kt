package pro.norritix.desktop

import pro.norritix.shared.ChatManager

/**
 * Suspends the caller for as long as activeChat keeps emitting values.
 */
private suspend fun watchActiveChat() =
    ChatManager.activeChat.collect(ActiveChatCollector)
