package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted flag overwrites the previous value, with no filtering.
 */
internal val groupScreenSharingCollector = FlowCollector<Boolean> { UiState.groupScreenSharing = it }
