package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

/**
 * Suspends the caller until participants stops emitting; each value replaces groupParticipants.
 */
private suspend fun watchParticipants() =
    GroupCallManager.participants.collect { UiState.groupParticipants = it }
