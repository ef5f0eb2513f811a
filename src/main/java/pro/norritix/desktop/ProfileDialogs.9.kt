package pro.norritix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pro.norritix.shared.L
import pro.norritix.shared.MeetingAlertOption
import pro.norritix.shared.MeetingAlertSet
import pro.norritix.shared.PendingInvites
import pro.norritix.shared.SouverainsApi
import pro.norritix.shared.W

// Read and write helpers for the profile dialog state held in MutableState delegates.
private fun getProfileName(nameState: MutableState<String>): String = nameState.value

/**
 * Writing value notifies every composable that read this state, so these setters are the points
 * that trigger recomposition of the dialog.
 */
private fun setProfileName(nameState: MutableState<String>, value: String) {
    nameState.value = value
}

private fun getProfileAbout(aboutState: MutableState<String>): String = aboutState.value

private fun setProfileAbout(aboutState: MutableState<String>, value: String) {
    aboutState.value = value
}

internal fun getProfileImage(imageState: MutableState<String>): String = imageState.value

private fun setProfileImage(imageState: MutableState<String>, value: String) {
    imageState.value = value
}

private fun getProfileAboutImages(
    aboutImagesState: MutableState<SouverainsApi.NorritixImages>,
): SouverainsApi.NorritixImages = aboutImagesState.value

private fun setProfileAboutImages(
    aboutImagesState: MutableState<SouverainsApi.NorritixImages>,
    value: SouverainsApi.NorritixImages,
) {
    aboutImagesState.value = value
}

private fun getProfileRenaming(renamingState: MutableState<Boolean>): Boolean = renamingState.value

private fun setProfileRenaming(renamingState: MutableState<Boolean>, value: Boolean) {
    renamingState.value = value
}

private fun getProfileRenameText(renameTextState: MutableState<String>): String = renameTextState.value

private fun setProfileRenameText(renameTextState: MutableState<String>, value: String) {
    renameTextState.value = value
}

private fun getProfileConfirm(confirmState: MutableState<String>): String = confirmState.value

private fun setProfileConfirm(confirmState: MutableState<String>, value: String) {
    confirmState.value = value
}

private fun getProfileViewing(viewingState: MutableState<String>): String = viewingState.value

private fun setProfileViewing(viewingState: MutableState<String>, value: String) {
    viewingState.value = value
}

// Read and write helpers for the group profile dialog state.
internal fun getGroupMembers(
    membersState: MutableState<List<SouverainsApi.NorritixProfile>>,
): List<SouverainsApi.NorritixProfile> = membersState.value

/**
 * Readers recompose only on assignment, so a changed member list has to be passed in whole here; a
 * List value offers no way to edit it in place.
 */
internal fun setGroupMembers(
    membersState: MutableState<List<SouverainsApi.NorritixProfile>>,
    value: List<SouverainsApi.NorritixProfile>,
) {
    membersState.value = value
}

internal fun getGroupPendingInvitees(
    pendingInviteesState: MutableState<List<SouverainsApi.NorritixProfile>>,
): List<SouverainsApi.NorritixProfile> = pendingInviteesState.value

/**
 * Same rule as the member list: assign a whole new invitee list to publish a change.
 */
internal fun setGroupPendingInvitees(
    pendingInviteesState: MutableState<List<SouverainsApi.NorritixProfile>>,
    value: List<SouverainsApi.NorritixProfile>,
) {
    pendingInviteesState.value = value
}

private fun getGroupTileOrder(tileOrderState: MutableState<List<String>>): List<String> = tileOrderState.value

/**
 * The tile order is stored as a List of strings, so it is replaced in full on every reorder.
 */
private fun setGroupTileOrder(tileOrderState: MutableState<List<String>>, value: List<String>) {
    tileOrderState.value = value
}

private fun getGroupConfirm(confirmState: MutableState<String>): String = confirmState.value

private fun setGroupConfirm(confirmState: MutableState<String>, value: String) {
    confirmState.value = value
}

private fun getGroupShowAlerts(showAlertsState: MutableState<Boolean>): Boolean = showAlertsState.value

private fun setGroupShowAlerts(showAlertsState: MutableState<Boolean>, value: Boolean) {
    showAlertsState.value = value
}

private fun getGroupInviteMore(inviteMoreState: MutableState<Boolean>): Boolean = inviteMoreState.value

private fun setGroupInviteMore(inviteMoreState: MutableState<Boolean>, value: Boolean) {
    inviteMoreState.value = value
}

private fun getGroupEditingAbout(editingAboutState: MutableState<Boolean>): Boolean = editingAboutState.value

private fun setGroupEditingAbout(editingAboutState: MutableState<Boolean>, value: Boolean) {
    editingAboutState.value = value
}

private fun getGroupAboutDraft(aboutDraftState: MutableState<String>): String = aboutDraftState.value

private fun setGroupAboutDraft(aboutDraftState: MutableState<String>, value: String) {
    aboutDraftState.value = value
}

private fun getGroupEditingTime(editingTimeState: MutableState<Boolean>): Boolean = editingTimeState.value

private fun setGroupEditingTime(editingTimeState: MutableState<Boolean>, value: Boolean) {
    editingTimeState.value = value
}

private fun getGroupTimeDraftMs(timeDraftMsState: MutableState<Long>): Long = timeDraftMsState.value

private fun setGroupTimeDraftMs(timeDraftMsState: MutableState<Long>, value: Long) {
    timeDraftMsState.value = value
}

private fun getGroupDurationDraft(durationDraftState: MutableState<Int>): Int = durationDraftState.value

private fun setGroupDurationDraft(durationDraftState: MutableState<Int>, value: Int) {
    durationDraftState.value = value
}

private fun getGroupArmedMember(armedMemberState: MutableState<String>): String = armedMemberState.value

private fun setGroupArmedMember(armedMemberState: MutableState<String>, value: String) {
    armedMemberState.value = value
}

// Drops pending invites for members already present, then reloads the pending invitee list.
internal fun groupRefreshPending(
    groupId: Int,
    group: GroupItem?,
    pendingInviteesState: MutableState<List<SouverainsApi.NorritixProfile>>,
    present: List<SouverainsApi.NorritixProfile>,
) {
    // Prune must run before the reload below, or members who already joined would still be listed
    // as pending. A null group passes a null systemId to both calls. The uuids go into a HashSet
    // so each membership check is a hash lookup rather than a scan of the list.
    PendingInvites.prune(groupId, group?.systemId, present.mapTo(HashSet()) { it.uuid })
    // Reads the pending list back from PendingInvites instead of filtering the local list, so the
    // state always mirrors what prune left behind.
    setGroupPendingInvitees(pendingInviteesState, PendingInvites.pending(groupId, group?.systemId))
}

/**
 * Takes a read-only State, so this file can read the muted set but has no setter for it.
 */
private fun getMuted(mutedState: State<Set<String>>): Set<String> = mutedState.value

/**
 * Read-only like the muted set; the dialog reads the alert map here but never writes it.
 */
private fun getAllMeetingAlerts(allState: State<Map<String, MeetingAlertSet>>): Map<String, MeetingAlertSet> =
    allState.value

private fun getFirstAlert(firstState: MutableState<MeetingAlertOption>): MeetingAlertOption = firstState.value

private fun setFirstAlert(firstState: MutableState<MeetingAlertOption>, value: MeetingAlertOption) {
    firstState.value = value
}

private fun getSecondAlert(secondState: MutableState<MeetingAlertOption>): MeetingAlertOption = secondState.value

private fun setSecondAlert(secondState: MutableState<MeetingAlertOption>, value: MeetingAlertOption) {
    secondState.value = value
}

// Friendship-link glyph tinted with the peer system's palette.
@Composable
private fun PeerLinkedGlyph(peerPal: SystemPalette) {
    // The fixed colour is passed together with palette-derived colours from the peer's base and
    // light tones.
    RelationGlyph(
        symbol = RelationSymbol.LINKED,
        size = 24.dp,
        color = Color(0xFFFF3B30),
        tooltip = W(L("Friends")),
        filled = true,
        colors = RelationGlyphColors.linked(peerPal.base, peerPal.light),
    )
}
