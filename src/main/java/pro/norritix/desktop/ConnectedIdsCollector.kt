/*
 * Replaces UiState.groupConnected with each emitted set of connected ids.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

internal object ConnectedIdsCollector : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        UiState.groupConnected = value
    }
}
