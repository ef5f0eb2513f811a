/*
 * Publishes each message list as a raw map keyed by id and, while a chat is active, as that chat's
 * mapped transcript.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

import pro.norritix.shared.ChatManager
import pro.norritix.shared.ChatMessage

/** Sink: `ChatManager.messages` published into both `UiState.raw` and the per-chat transcript. */
internal object MessagesSink : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        // associateBy keeps the later message when two share an id.
        UiState.raw = value.associateBy { it.id }
        // With no active chat, only raw is updated.
        ChatManager.activeChat.value?.let { chat ->
            UiState.transcripts[chat.norritixId] = value.map { UiState.toUi(it) }
        }
    }
}
