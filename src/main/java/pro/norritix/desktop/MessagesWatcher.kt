/*
 * Drives MessagesSink from ChatManager.messages; it never returns normally, so cancel its
 * coroutine to stop it.
 */
package pro.norritix.desktop

import pro.norritix.shared.ChatManager

suspend fun watchMessages(): Nothing = ChatManager.messages.collect(MessagesSink)
