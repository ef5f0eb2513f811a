package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Sink: surface a user-facing message via `UiState.showToast`. */
internal object ToastSink : FlowCollector<String> {
    /**
     * Each emitted string becomes one toast; repeated strings are shown again.
     */
    override suspend fun emit(value: String) {
        UiState.showToast(value)
    }
}
