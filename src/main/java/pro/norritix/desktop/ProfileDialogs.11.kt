package pro.norritix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pro.norritix.shared.ChatManager
import pro.norritix.shared.FriendManager
import pro.norritix.shared.GroupManager
import pro.norritix.shared.L
import pro.norritix.shared.MeetingRules
import pro.norritix.shared.SouverainsApi

/** Dismisses the confirmation, unfriends the norritix and closes the dialog. */
private fun unfriendAndClose(norritixId: String, onClose: () -> Unit, confirm: MutableState<String?>) {
    confirm.value = null
    FriendManager.unfriend(norritixId)
    onClose()
}

/** Dismisses the confirmation, clears the chat history, shows a short confirmation and closes the dialog. */
private fun clearChatAndClose(norritixId: String, onClose: () -> Unit, confirm: MutableState<String?>) {
    confirm.value = null
    ChatManager.clearChatHistory(norritixId)
    UiState.showToast(L("Chat history cleared"))
    onClose()
}

/** Dismisses the confirmation, reports the norritix with the given [reason] and closes the dialog. */
private fun reportAndClose(
    norritixId: String,
    onClose: () -> Unit,
    confirm: MutableState<String?>,
    reason: String
) {
    confirm.value = null
    UiState.reportNorritix(norritixId, reason)
    onClose()
}

/** Invites the selected people from the add-member dialog to the group. */
private fun inviteMembers(groupId: Int, name: String, sel: List<String>, s: String) {
    GroupManager.inviteMore(groupId, name, sel)
}

/** White mute bell for the group. */
@Composable
private fun groupItemMuteBell(g: GroupItem) {
    MuteBell(g.key, Color.White)
}

@Composable
private fun groupItemRow(
    isMeeting: Boolean,
    inert: Boolean,
    g: GroupItem,
    showAlerts: MutableState<Boolean>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        OnChromeLine {
            groupItemMuteBell(g)
        }
        // The alarm button appears only for meetings that are not inert. The mute bell is always
        // shown.
        if (isMeeting && !inert) MeetingAlarmButton(g.key, Color.White, onClick = { showAlerts.value = true })
    }
}

/** Opens the time mask with the saved meeting: start time in milliseconds and the duration of the saved span. */
private fun applyMeetingTime(
    meetingStart: Long,
    profile: SouverainsApi.GroupProfile,
    timeDraftMs: MutableState<Long>,
    durationDraft: MutableState<Int>,
    editingTime: MutableState<Boolean>
) {
    // The profile stores seconds while the draft uses milliseconds, so a start of 1_700_000_000
    // becomes 1_700_000_000_000.
    timeDraftMs.value = meetingStart * 1_000L
    durationDraft.value = MeetingRules.durationMinutes(meetingStart, profile.meetingEnd)
    editingTime.value = true
}

private fun onTimeChanged(timeDraftMs: MutableState<Long>, it: Long) {
    timeDraftMs.value = it
}

private fun onDurationChanged(durationDraft: MutableState<Int>, it: Int) {
    durationDraft.value = it
}

/** Closes the time mask and saves the meeting only if its start or end changed. */
private fun saveMeeting(
    profile: SouverainsApi.GroupProfile,
    groupId: Int,
    editingTime: MutableState<Boolean>,
    timeDraftMs: MutableState<Long>,
    durationDraft: MutableState<Int>
) {
    // The time mask closes whether or not anything is saved.
    editingTime.value = false
    // The draft holds milliseconds and the meeting is stored in seconds, so 1_700_000_000_500 ms
    // becomes start 1_700_000_000 and the sub-second part is dropped.
    val start = timeDraftMs.value / 1_000L
    // The duration is in minutes, so 45 minutes gives end = start + 2_700 seconds.
    val end = start + durationDraft.value.toLong() * 60L
    // The update call is skipped when both start and end equal the saved profile, so reopening and
    // saving without changes sends nothing.
    if (profile.meetingStart != start || profile.meetingEnd != end) GroupManager.updateMeeting(groupId, null, start, end)
}

/**
 * Applies the same seconds-to-milliseconds and duration steps as applyMeetingTime.
 */
private fun applyMeetingTimeFromPicker(
    meetingStart: Long,
    profile: SouverainsApi.GroupProfile,
    timeDraftMs: MutableState<Long>,
    durationDraft: MutableState<Int>,
    editingTime: MutableState<Boolean>
) {
    timeDraftMs.value = meetingStart * 1_000L
    durationDraft.value = MeetingRules.durationMinutes(meetingStart, profile.meetingEnd)
    editingTime.value = true
}

/** Text box with the description cap (256): longer input shows a toast and is truncated to the limit. */
private fun checkAboutLength(aboutDraft: MutableState<String>, v: String) {
    // The toast appears only when input goes past 256 characters. Shorter text passes through
    // unchanged.
    if (v.length > 256) {
        UiState.showToast(L("The description is limited to {0} characters/signs", 256))
    }
    // take keeps the first 256 characters, so pasted text over the cap is cut at the end, not
    // rejected.
    aboutDraft.value = v.take(256)
}

private fun saveAbout(groupId: Int, editingAbout: MutableState<Boolean>, aboutDraft: MutableState<String>) {
    editingAbout.value = false
    GroupManager.updateAbout(groupId, aboutDraft.value)
}

/** Starts editing "About us" with the current text as draft. */
private fun startEditingAbout(aboutUs: String, aboutDraft: MutableState<String>, editingAbout: MutableState<Boolean>) {
    aboutDraft.value = aboutUs
    editingAbout.value = true
}

/** Video call button: closes the dialog and starts a group video call. */
@Composable
private fun videoCallButton(tint: Color, onClose: () -> Unit, groupId: Int, name: String) = ProfileActionButton(Icons.Filled.Videocam, L("Video call"), tint, onClick = {
    onClose(); UiState.startGroupCall(groupId, name, video = true)
})
