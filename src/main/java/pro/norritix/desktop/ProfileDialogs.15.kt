package pro.norritix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.enums.EnumEntries
import pro.norritix.shared.ChatManager
import pro.norritix.shared.GroupManager
import pro.norritix.shared.MeetingAlertOption
import pro.norritix.shared.MeetingAlertSet
import pro.norritix.shared.MeetingAlerts
import pro.norritix.shared.SouverainsApi

// Small action handlers for the group profile (alerts, delete, cancel meeting,
// clear history, leave, resend invite), the cross drawing for the meeting alarm
// button, and the option pickers of the meeting alerts dialog.

private fun groupProfileAlertsSet(group: GroupItem, showAlerts: MutableState<Boolean>, set: MeetingAlertSet) {
    showAlerts.value = false
    MeetingAlerts.set(group.key, set)
}

/**
 * Confirmation and profile are dismissed before the delete is issued, so both are already gone if
 * the call throws.
 */
private fun groupProfileDelete(onClose: () -> Unit, groupId: Int, confirm: MutableState<String?>) {
    confirm.value = null; onClose(); GroupManager.delete(groupId)
}

private fun groupProfileCancelMeeting(onClose: () -> Unit, groupId: Int, confirm: MutableState<String?>) {
    confirm.value = null; onClose(); GroupManager.cancelMeeting(groupId)
}

/**
 * Unlike delete, cancel and leave, history is cleared before the profile closes.
 */
private fun groupProfileClearHistory(groupId: Int, name: String, onClose: () -> Unit, confirm: MutableState<String?>) {
    confirm.value = null; ChatManager.clearGroupHistory(groupId, name); onClose()
}

private fun groupProfileClearOwnMessages(groupId: Int, onClose: () -> Unit, confirm: MutableState<String?>) {
    confirm.value = null; ChatManager.clearOwnGroupMessages(groupId); onClose()
}

private fun groupProfileLeave(onClose: () -> Unit, groupId: Int, confirm: MutableState<String?>) {
    confirm.value = null; onClose(); GroupManager.leave(groupId)
}

/**
 * A null profile only clears the confirmation; no invite is sent and the profile is not closed.
 */
private fun groupProfileResendInvite(profile: SouverainsApi.GroupProfile?, confirm: MutableState<String?>, uuid: String) {
    confirm.value = null; profile?.let { GroupManager.resendInvite(it, uuid) }
}


/**
 * Draws an X inset 15% from each edge. The stroke is 7% of the width but never thinner than 2dp;
 * at 100px wide that is 7px, unless 2dp is larger on the current density.
 */
private fun DrawScope.meetingAlarmCross() {
    val w = size.width; val h = size.height
    val stroke = maxOf(2.dp.toPx(), w * 0.07f)
    drawLine(Color.Gray, Offset(w * 0.15f, h * 0.15f), Offset(w * 0.85f, h * 0.85f), stroke, StrokeCap.Round)
    drawLine(Color.Gray, Offset(w * 0.85f, h * 0.15f), Offset(w * 0.15f, h * 0.85f), stroke, StrokeCap.Round)
}


/**
 * The index must be within the option entries, or indexing throws.
 */
private fun meetingAlertsPickFirst(options: EnumEntries<MeetingAlertOption>, first: MutableState<MeetingAlertOption>, it: Int) {
    first.value = options[it]
}

private fun meetingAlertsPickSecond(options: EnumEntries<MeetingAlertOption>, second: MutableState<MeetingAlertOption>, it: Int) {
    second.value = options[it]
}
