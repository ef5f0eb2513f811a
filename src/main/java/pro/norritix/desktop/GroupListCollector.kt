/*
 * Replaces the whole UiState.groups list with each emitted group list.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

internal object GroupListCollector : FlowCollector<List<GroupItem>> {
    override suspend fun emit(value: List<GroupItem>) {
        // Clearing first means a shorter emission leaves no stale rows behind.
        UiState.groups.clear()
        UiState.groups.addAll(value)
    }
}
