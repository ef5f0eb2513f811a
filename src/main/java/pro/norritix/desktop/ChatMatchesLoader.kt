/*
 * Looks up the conversations that match the given words and publishes the resulting set into
 * Compose state.
 */
package pro.norritix.desktop

import androidx.compose.runtime.MutableState
import pro.norritix.shared.ChatStore

suspend fun loadChatMatches(
    words: List<String>,
    chatMatches: MutableState<Set<String>>,
) {
    chatMatches.value = ChatStore.conversationsMatching(words)
}
