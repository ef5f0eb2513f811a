/*
 * Copies each emitted active chat into UiState.activeChat as a ChatTarget, or null when none.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

import pro.norritix.shared.ActiveChat
import pro.norritix.shared.ChatStatus

internal object ActiveChatCollector : FlowCollector<ActiveChat?> {
    override suspend fun emit(value: ActiveChat?) {
        UiState.activeChat = value?.let {
            // Waiting flag holds only for ChatStatus.WAITING.
            ChatTarget(it.norritixId, it.name, it.groupId, it.status == ChatStatus.WAITING, it.readOnly)
        }
    }
}
