package pro.norritix.desktop

import androidx.compose.runtime.MutableState
import pro.norritix.shared.HistoryEvent
import pro.norritix.shared.HistoryKind
import pro.norritix.shared.HistoryStore
import pro.norritix.shared.L
import pro.norritix.shared.MeetingRules
import pro.norritix.shared.MeetingText
import pro.norritix.shared.meetingPhase

internal class HistoryRowTapAction(
    private val ev: HistoryEvent,
    private val swipedId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // A tap while a row is swiped open only closes it.
        if (swipedId.value != null) {
            swipedId.value = null
            return
        }
        val gid = ev.groupId
        val g = liveGroup(ev)
        // Branch order matters: missing meetings, then inactive or past meetings, then missing
        // groups, and only then chat or profile.
        if (ev.kind.isMeeting && g == null) {
            // Meeting no longer exists: tell the user it was cancelled.
            UiState.showToast(MeetingText.cancelled(ev.name))
        } else if (ev.kind.isMeeting && g != null &&
            (!g.meetingActive || meetingPhase(g) == MeetingRules.Phase.PAST)) {
            // An inactive or past meeting opens its group profile instead of the chat.
            UiState.dialog = Dialog.GroupProfile(groupId = g.id, fromHistory = true)
        } else if (ev.kind.isGroup && g == null) {
            // Group no longer exists.
            UiState.showToast(L("{0} is no longer available", ev.name))
        } else if (gid != null) {
            // Group chat, keyed by the group's key when known, else by the event's id.
            val key = g?.key ?: ev.norritixId
            // A null group gives false here, so the chat is archived only for a live group in the
            // PAST phase.
            UiState.openChat(ChatTarget(key, HistoryStore.shownName(ev), groupId = gid, readOnly = g?.let { meetingPhase(it) } == MeetingRules.Phase.PAST))
        } else if (ev.kind == HistoryKind.CHAT) {
            // Direct chat.
            UiState.openChat(ChatTarget(ev.norritixId, HistoryStore.shownName(ev)))
        } else {
            // Anything else opens the peer's profile.
            UiState.dialog = Dialog.Profile(norritixId = ev.norritixId)
        }
    }
}
