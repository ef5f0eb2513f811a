package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.norritix.shared.GroupManager
import pro.norritix.shared.L
import pro.norritix.shared.SouverainsApi

/** One member tile of the group profile dialog: the avatar (dimmed while pending or absent), a "?" marker over a
 *  pending invitee, the name label and, once an admin has armed the tile with a tap, a remove badge. */
@Composable
private fun GroupMemberTile(
    tiles: List<Pair<SouverainsApi.NorritixProfile, Boolean>>,
    isAdmin: Boolean,
    adminUuid: String?,
    armedMember: MutableState<String?>,
    tint: Color,
    groupId: Int,
    group: GroupItem,
    name: String,
    me: String?,
    confirm: MutableState<SouverainsApi.NorritixProfile?>,
    pendingInvitees: MutableState<List<String>>,
    members: MutableState<List<SouverainsApi.NorritixProfile>>,
    i: Int,
    size: Dp,
) {
    val (m, isPending) = tiles[i]
    // The admin can drop pending invitees and every member except the admin itself.
    val removable = isAdmin && (isPending || m.uuid != adminUuid)
    // A tile that is not removable never shows the badge, even if armedMember still holds its
    // uuid.
    val armed = removable && armedMember.value == m.uuid
    Box(Modifier.width(size)) {
        Column(
            Modifier.fillMaxWidth()
                .background(Color.White.copy(alpha = 0.07f), RoundedCornerShape(12.dp))
                .padding(6.dp)
                .plainClickable(removable) { armedMember.value = if (armed) null else m.uuid },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The column pads 6.dp on each side, so the avatar is size - 12.dp across.
            Box(
                Modifier.size(size - 12.dp).clip(CircleShape).border(1.5.dp, tint, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.alpha(if (!isPending && !m.absent) 1f else 0.5f)) {
                    AvatarThumb(size - 12.dp, framed = false, imageBase64 = m.imageBase64)
                }
                if (isPending) {
                    // Only an admin can tap the marker, and that tap opens the confirm state for
                    // this invitee.
                    Box(
                        Modifier.size((size - 12.dp) * 0.65f)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.45f))
                            .plainClickable(isAdmin) { confirm.value = m },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The glyph scales with the avatar diameter, taken as a plain number in
                        // sp: a 80.dp tile gives a 68.dp avatar and about 26.5.sp.
                        Text("?", color = Color.White, fontSize = ((size - 12.dp).value * 0.39f).sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // The viewer's own tile reads "You", and an empty name falls back to a generic label.
            val label = if (m.uuid == me) L("You") else m.name.ifEmpty { L("Norritix") }
            Text(
                label,
                Modifier.padding(top = 6.dp).heightIn(min = 34.dp),
                color = Color.White.copy(alpha = if (isPending) 0.7f else 1f),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        if (armed) {
            // The 6.dp offset pushes the badge past the tile's bottom-end corner.
            Box(
                Modifier.align(Alignment.BottomEnd)
                    .offset(6.dp, 6.dp)
                    .size(24.dp)
                    .background(tint, CircleShape)
                    .plainClickable {
                        // The tile is disarmed before the remove call, so the badge goes away
                        // whichever branch runs.
                        armedMember.value = null
                        // Pending invitees are cancelled through the invite path, which also
                        // updates pendingInvitees; members go through removeMember.
                        if (isPending) {
                            GroupManager.cancelInvite(groupId, group, m.uuid, name, pendingInvitees, members)
                        } else {
                            GroupManager.removeMember(group, m.uuid, name, members)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Delete, L("Remove"), Modifier.size(13.dp), SurfaceInk.onTint(tint))
            }
        }
    }
}

/** Meeting switch: while a meeting runs it is entered or left; otherwise the member reports whether it can attend. */
private fun toggleMeeting(profile: SouverainsApi.GroupProfile, onClose: () -> Unit, running: Boolean, absent: Boolean) {
    if (running) {
        // The absent flag is flipped: an absent member enters the running meeting and a present
        // one leaves it. Outside a meeting it decides between canAttend and cannotAttend.
        if (absent) GroupManager.enterMeeting(profile) else GroupManager.leaveMeeting(profile)
    } else {
        if (absent) GroupManager.canAttend(profile) else GroupManager.cannotAttend(profile)
    }
    // The dialog closes after every branch.
    onClose()
}
