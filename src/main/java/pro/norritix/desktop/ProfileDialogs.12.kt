package pro.norritix.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import pro.norritix.shared.GroupManager
import pro.norritix.shared.L
import pro.norritix.shared.PendingInvites
import pro.norritix.shared.SouverainsApi.NorritixProfile

@Composable
private fun AudioCallButton(tint: Color, onClose: () -> Unit, groupId: Int, name: String) =
    ProfileActionButton(Icons.Filled.Call, L("Audio call"), tint, remember(onClose, groupId, name) {
        { onClose(); UiState.startGroupCall(groupId, name, false) }
    })

private fun toggleArmedMember(armed: Boolean, m: NorritixProfile, armedVar: MutableState<String?>) {
    // Only one member can be armed at a time: tapping the armed member clears it, and tapping any
    // other member replaces the armed uuid with its own.
    armedVar.value = if (armed) null else m.uuid
}

private fun resendInvite(m: NorritixProfile, confirmVar: MutableState<String?>) {
    // The "resend:" prefix marks which kind of action the confirmation holds, with the member uuid
    // after it.
    confirmVar.value = "resend:${m.uuid}"
}

private fun removeMember(
    isPending: Boolean,
    groupId: Int,
    group: GroupItem,
    m: NorritixProfile,
    name: String,
    armedMemberVar: MutableState<String?>,
    pendingInviteesVar: MutableState<List<NorritixProfile>>,
    membersVar: MutableState<List<NorritixProfile>>
) {
    // Disarm first so no stale armed uuid points at a member who is being removed.
    armedMemberVar.value = null
    if (isPending) {
        PendingInvites.remove(groupId, group.systemId, m.uuid)
        pendingInviteesVar.value = pendingInviteesVar.value.filterNot { it.uuid == m.uuid }
    } else {
        membersVar.value = membersVar.value.filterNot { it.uuid == m.uuid }
        GroupManager.removeMember(groupId, name, m.uuid, m.name)
    }
}
