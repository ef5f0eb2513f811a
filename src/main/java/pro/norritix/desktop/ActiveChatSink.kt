package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

import pro.norritix.shared.ActiveChat

/** Sink: drop the editing-mode marker when the active chat goes null (chat closed). */
internal object ActiveChatSink : FlowCollector<ActiveChat?> {
    override suspend fun emit(value: ActiveChat?) {
        // Switching to another non-null chat leaves the editing marker as it is.
        if (value == null) UiState.editing = null
    }
}
