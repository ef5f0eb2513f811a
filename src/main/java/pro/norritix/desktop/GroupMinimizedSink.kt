package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Sink: group-call minimized flag mirrored onto `UiState.groupMinimized`. */
internal object GroupMinimizedSink : FlowCollector<Boolean> {
    /**
     * Every emission overwrites the flag; the latest value always wins.
     */
    override suspend fun emit(value: Boolean) {
        UiState.groupMinimized = value
    }
}
