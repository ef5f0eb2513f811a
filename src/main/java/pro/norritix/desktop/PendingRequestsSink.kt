package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector
import pro.norritix.shared.ChatRequest

/** Sink: incoming chat requests, sorted by display name, mapped onto `UiState.pendingRequests`. */
internal object PendingRequestsSink : FlowCollector<List<ChatRequest>> {
    override suspend fun emit(value: List<ChatRequest>) {
        // Only the CHAT entries are rebuilt, so an empty list leaves no chat requests; the group
        // invitations stay and follow them.
        val invites = UiState.pendingRequests.filter { it.type == RequestType.GROUP }
        UiState.pendingRequests.clear()
        // Case-insensitive order; sortedBy is stable, so equal names keep the engine's order.
        UiState.pendingRequests.addAll(
            value.sortedBy { it.name.lowercase() }
                .map { r -> IncomingRequest(RequestType.CHAT, r.norritixId, r.name, r.status, r.at, isFromGroup = false) },
        )
        UiState.pendingRequests.addAll(invites)
    }
}
