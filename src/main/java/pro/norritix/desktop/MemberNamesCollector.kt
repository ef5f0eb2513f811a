/*
 * Replaces UiState.groupMemberNames wholesale with each emitted string-to-string map of member
 * names.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

internal object MemberNamesCollector : FlowCollector<Map<String, String>> {
    override suspend fun emit(value: Map<String, String>) {
        UiState.groupMemberNames = value
    }
}
