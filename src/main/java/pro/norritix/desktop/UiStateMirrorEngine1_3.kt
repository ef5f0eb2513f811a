package pro.norritix.desktop

import kotlinx.coroutines.flow.combine
import pro.norritix.shared.ChatManager
import pro.norritix.shared.GroupManager

/** Synthèse par groupe : groupes ⇄ non-lus. */
internal suspend fun mirrorGroups() {
    // Emits once both flows have a value, then on every change of either.
    combine(GroupManager.groups, ChatManager.unread) { groups, unread ->
        groups.map { GroupSummary(it.key, it.name, unread[it.key] ?: 0) }
    }.collect { UiState.groupSummaries = it }
}
