package pro.norritix.desktop

import pro.norritix.shared.ChatManager

/**
 * Watches `ChatManager.activeChat` and clears the editing-mode marker when the
 * active chat goes null (chat closed).
 */
suspend fun watchActiveChat(): Nothing = ChatManager.activeChat.collect(ActiveChatSink)
