/*
 * Feeds ChatManager.activeChat to ActiveChatCollector forever; only cancellation or an exception
 * ends it.
 */
package pro.norritix.desktop

import pro.norritix.shared.ChatManager

internal suspend fun watchActiveChatTarget(): Nothing =
    ChatManager.activeChat.collect(ActiveChatCollector)
