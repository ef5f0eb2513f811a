package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

/**
 * The set is assigned directly; each emission replaces the whole set.
 */
internal val groupRemoteMutedCollector = FlowCollector<Set<String>> { UiState.groupRemoteMuted = it }
