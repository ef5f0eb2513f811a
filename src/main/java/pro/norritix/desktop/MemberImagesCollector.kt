/*
 * Replaces UiState.groupMemberImages wholesale with each emitted string-to-string map of member
 * images.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

internal object MemberImagesCollector : FlowCollector<Map<String, String>> {
    override suspend fun emit(value: Map<String, String>) {
        UiState.groupMemberImages = value
    }
}
