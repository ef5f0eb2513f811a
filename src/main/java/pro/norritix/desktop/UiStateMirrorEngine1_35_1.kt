package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector
import pro.norritix.shared.GroupCallSession

/**
 * Null is written through, so the mirrored session is cleared.
 */
internal val groupSessionCollector = FlowCollector<GroupCallSession?> { UiState.groupSession = it }
