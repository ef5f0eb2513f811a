package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Sink: incoming chat-request map, sorted by display name, mapped onto `UiState.pendingRequests`. */
internal object PendingRequestsSink : FlowCollector<Map<String, String>> {
    override suspend fun emit(value: Map<String, String>) {
        // The list is rebuilt whole, so an empty map leaves no requests.
        UiState.pendingRequests.clear()
        // Case-insensitive order; sortedBy is stable, so equal names keep map order.
        UiState.pendingRequests.addAll(
            value.entries.sortedBy { it.value.lowercase() }
                .map { (norritixId, displayName) -> IncomingRequest(norritixId, displayName) },
        )
    }
}
