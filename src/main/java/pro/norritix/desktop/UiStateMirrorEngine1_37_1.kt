package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector

/**
 * The list is assigned directly; each emission replaces the whole list.
 */
internal val groupParticipantsCollector = FlowCollector<List<String>> { UiState.groupParticipants = it }
