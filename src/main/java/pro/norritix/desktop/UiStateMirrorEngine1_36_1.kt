package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector
import pro.norritix.shared.IncomingGroupCall

/**
 * Null is written through, so the mirrored incoming call is cleared.
 */
internal val groupIncomingCollector = FlowCollector<IncomingGroupCall?> { UiState.groupIncoming = it }
