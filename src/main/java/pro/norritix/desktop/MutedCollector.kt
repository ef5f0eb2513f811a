/*
 * Copies each emitted muted flag into UiState.groupMuted, overwriting the last.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

internal object MutedCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        UiState.groupMuted = value
    }
}
