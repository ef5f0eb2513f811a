/*
 * Mirrors the reply draft into UiState in display form; a null draft clears it instead of leaving
 * the old one.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

import pro.norritix.shared.ChatMessage

/** Sink: `ChatManager.replyDraft` mapped onto `UiState.replyDraft`. */
internal object ReplyDraftSink : FlowCollector<ChatMessage?> {
    override suspend fun emit(value: ChatMessage?) {
        UiState.replyDraft = value?.let { UiState.toUi(it) }
    }
}
