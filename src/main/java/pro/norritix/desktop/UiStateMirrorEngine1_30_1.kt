package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

/**
 * Null is stored as is, so the previous sharer is cleared.
 */
internal val groupScreenSharerCollector = FlowCollector<String?> { UiState.groupScreenSharer = it }
