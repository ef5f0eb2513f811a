package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.norritix.shared.ChatManager
import pro.norritix.shared.L
import pro.norritix.shared.MeetingFormat
import pro.norritix.shared.MeetingRules
import pro.norritix.shared.MeetingSeries
import pro.norritix.shared.SouverainsApi

@Composable
fun GroupProfileDialog(
    group: GroupItem?,
    groupId: Int,
    profile: SouverainsApi.GroupProfile,
    onClose: () -> Unit,
    fromChat: Boolean = true,
    fromHistory: Boolean = false,
) {
    val me = Identity.fingerprint()
    val adminUuid = profile.admin
    // The admin check ignores case.
    val isAdmin = adminUuid.equals(UiState.myUuid, ignoreCase = true)
    // When the profile has no display name, the group topic is shown instead. Without a group, the
    // title is empty.
    val name = profile.displayName().ifEmpty { group?.topic.orEmpty() }
    val groupSystemName = group?.systemName.orEmpty()
    val pal = systemPalette(profile.systemId)
    var members by remember { mutableStateOf(emptyList<GroupMember>()) }
    var editingAbout by remember { mutableStateOf(false) }
    var aboutDraft by remember { mutableStateOf("") }
    // The time row edits start and duration together.
    var editingTime by remember { mutableStateOf(false) }
    var timeDraftMs by remember { mutableStateOf(0L) }
    var durationDraft by remember { mutableStateOf(MeetingRules.TERM) }
    var inviteMore by remember { mutableStateOf(false) }
    var armedMember by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf<String?>(null) }
    var pendingInvitees by remember { mutableStateOf(emptyList<String>()) }
    LaunchedEffect(groupId) {
        // Members load once per groupId. A groupId of zero or below leaves the list empty, which
        // hides the member header and grid.
        if (groupId > 0) members = Groups.members(groupId)
    }
    val isMeeting = profile.meetingStart != null
    // Zero is only a placeholder so that phase() gets a value. Every display that uses it is
    // guarded by isMeeting.
    val meetingStart = profile.meetingStart ?: 0L
    val phase = MeetingRules.phase(meetingStart, profile.meetingEnd)
    val past = phase == MeetingRules.Phase.PAST
    val running = phase == MeetingRules.Phase.OPEN
    // Past and cancelled meetings are shown grey. They get no action buttons and no slides, only a
    // status label.
    val inert = past || phase == MeetingRules.Phase.CANCELLED
    val tint = if (inert) Color.Gray else pal.green
    val aboutUs = profile.description
    // The name stays empty until the members load, and the organizer and admin lines show an empty
    // name during that time.
    val adminName = members.find { it.fpr == adminUuid }?.displayName().orEmpty()
    // The slide labels and the values the slides send both depend on this inversion. Flipping it
    // would make every meeting slide undo itself.
    val absent = !Groups.isAttending(groupId)
    // The owner flag marks the viewer's own tile by fingerprint.
    val tiles = members.map { TileSpec(it.fpr, it.displayName(), it.avatarImage, owner = it.fpr == me) }

    ProfilePanel(onClose) {
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 608.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SystemBadge(
                groupSystemName,
                pal.green, opacity = 0.9f,
            )
            if (isMeeting) {
                Box(
                    modifier = Modifier.padding(top = 6.dp).size(126.dp).clip(CircleShape)
                        .border(3.dp, tint, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The 120 disc sits inside the 126 box, leaving room for the 3dp border ring.
                    MeetingDateDisc(
                        meetingStart,
                        120,
                        phase == MeetingRules.Phase.PAST,
                        running,
                        dashed = false,
                        // Only the admin may retime the meeting from the disc.
                        onDateTapped = if (isAdmin) {
                            {
                                // The profile stores meeting times in seconds and the time fields
                                // work in milliseconds, so the start is scaled by 1000. The
                                // duration draft is in minutes: a start of 1000 and an end of 4600
                                // give (4600 - 1000) / 60 = 60. Without an end, MeetingRules.TERM
                                // is used.
                                timeDraftMs = meetingStart * 1000
                                durationDraft = profile.meetingEnd?.let { ((it - meetingStart) / 60).toInt() }
                                    ?: MeetingRules.TERM
                                editingTime = true
                            }
                        } else null,
                    )
                }
                Text(
                    if (isAdmin) L("You organize this Meeting") else L("{0} organizes this Meeting", adminName), color = Color.Gray, fontSize = 16.sp,
                )
            } else {
                Box(
                    modifier = Modifier.padding(top = 6.dp).size(126.dp).clip(CircleShape)
                        .border(3.dp, tint, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    AvatarThumb(120, true, false, group?.imageBase64)
                }
                Text(
                    if (isAdmin) L("You are Group admin") else L("{0} is Group admin", adminName),
                    color = Color.Gray, fontSize = 16.sp,
                )
            }
            Text(
                name,
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            if (isMeeting) {
                // Only the admin can set editingTime, through the disc or the time block, so this
                // editor never opens for other users.
                if (editingTime) {
                    Column(
                        modifier = Modifier.fillMaxWidth(0.9f),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        MeetingTimeFields(
                            timeDraftMs,
                            durationDraft,
                            { timeDraftMs = it },
                            { durationDraft = it },
                            pal.base,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Capsule(L("Cancel"), Color.White.copy(alpha = 0.12f), Icons.Filled.Close) { editingTime = false }
                            Capsule(L("Save"), pal.base, Icons.Filled.Check) {
                                // The draft is converted back from milliseconds to seconds before
                                // saving, matching the units of profile.meetingStart.
                                Groups.amendMeetingTime(groupId, profile, timeDraftMs / 1000, durationDraft)
                                editingTime = false
                            }
                        }
                    }
                } else {
                    // The admin taps to edit; everyone else only reads.
                    Column(
                        modifier = Modifier
                            .plainClickable(isAdmin) {
                                // This is the same draft setup as the disc tap. Keep both in step,
                                // or the two entry points would open the editor with different
                                // values.
                                timeDraftMs = meetingStart * 1000
                                durationDraft = profile.meetingEnd?.let { ((it - meetingStart) / 60).toInt() }
                                    ?: MeetingRules.TERM
                                editingTime = true
                            },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The series is looked up once per groupId. A change in systemId alone
                        // does not refresh it.
                        val series = remember(groupId) { MeetingSeries.get(groupId, group?.systemId) }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                MeetingFormat.weekday(meetingStart * 1000), color = Color.White.copy(alpha = 0.6f),
                                fontSize = 19.sp,
                            )
                            series?.let { MeetingRepeatCapsule(it.label, pal.base) }
                        }
                        Text(
                            MeetingFormat.dateTimeRange(meetingStart * 1000, profile.meetingEnd?.let { it * 1000 }),
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 19.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else if (isAdmin && editingAbout) {
                // Only the admin can get here, because editingAbout is set only through the
                // admin's clickable text.
                Column(
                    modifier = Modifier.fillMaxWidth(0.85f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        BasicTextField(
                            value = aboutDraft,
                            onValueChange = { aboutDraft = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = Color.White, fontSize = 19.sp, textAlign = TextAlign.Center),
                            maxLines = 12,
                            cursorBrush = SolidColor(SurfaceInk.caret(pal.green)),
                        )
                    }
                    // The counter compares the draft length with 256. The field itself only limits
                    // the number of lines, to 12.
                    Text(
                        L("{0} of {1}", aboutDraft.length, 256), color = Color.White.copy(alpha = 0.4f),
                        fontSize = 13.sp,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Capsule(L("Cancel"), Color.White.copy(alpha = 0.12f), Icons.Filled.Close) { editingAbout = false }
                        Capsule(L("Save"), pal.green, Icons.Filled.Check) {
                            // The draft is saved as typed, and an empty draft is saved too.
                            Groups.setDescription(groupId, aboutDraft)
                            editingAbout = false
                        }
                    }
                }
            } else if (!isAdmin && aboutUs.isEmpty()) {
                // A non-admin gets nothing to show for an empty description.
            } else {
                // Anyone may read; only an admin may edit.
                Text(
                    aboutUs.ifEmpty { L("Add something about the group") },
                    modifier = Modifier.padding(horizontal = 16.dp).plainClickable(isAdmin) { aboutDraft = aboutUs; editingAbout = true },
                    color = Color.White.copy(alpha = if (aboutUs.isEmpty()) 0.4f else 0.6f),
                    fontSize = 19.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // A status label replaces the whole action row, including the chat button, for past
            // and cancelled meetings.
            if (inert) {
                Text(
                    if (past) L("Past") else L("Cancelled"),
                    modifier = Modifier.padding(top = 4.dp),
                    color = tint,
                    fontSize = 15.sp,
                )
            } else Row(
                modifier = Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
            ) {
                // Entry is offered only while the meeting is open. An upcoming meeting gets
                // neither an enter button nor call buttons.
                if (isMeeting && phase == MeetingRules.Phase.OPEN) {
                    ProfileActionButton(Icons.AutoMirrored.Filled.Login, L("Meeting"), tint) { onClose(); UiState.openMeeting(groupId, name, profile.systemId) }
                } else if (!isMeeting) {
                    CallButtonPair(
                        {
                            ProfileActionButton(Icons.Filled.Call, L("Call"), tint) {
                                onClose(); UiState.startGroupCall(groupId, name, video = false)
                            }
                        },
                        {
                            ProfileActionButton(Icons.Filled.Videocam, L("Video"), tint) {
                                onClose(); UiState.startGroupCall(groupId, name, video = true)
                            }
                        },
                    )
                }
                // An upcoming meeting has no chat yet.
                if (!fromChat &&
                    (!isMeeting || phase != MeetingRules.Phase.UPCOMING)
                ) {
                    // Closing first keeps the dialog from staying on top of the chat it opens.
                    ProfileActionButton(Icons.AutoMirrored.Filled.Message, L("Chat"), tint) {
                        onClose()
                        profile?.let { ChatManager.noteMeetingEntered(it) }
                        UiState.openChat(ChatTarget("group-$groupId", name, groupId,
                            historyOnly = phase == MeetingRules.Phase.PAST))
                    }
                }
            }
            if (tiles.isNotEmpty()) {
                Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                    // For the admin the header opens the invite flow.
                    Row(
                        modifier = Modifier.then(if (isAdmin) Modifier.plainClickable { inviteMore = true } else Modifier),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val membersLabel = if (isMeeting) L("Participants") else L("Members")
                        // The count uses members rather than tiles. Both have the same size
                        // because tiles is mapped from members.
                        Text("$membersLabel (${members.size})", color = tint, fontSize = 16.sp)
                        if (isAdmin) Box(
                            modifier = Modifier.size(20.dp).background(Color.White.copy(alpha = 0.18f), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Add,
                                contentDescription = L("Add members"),
                                modifier = Modifier.size(14.dp),
                                tint = tint,
                            )
                        }
                    }
                    ProfileTileGrid(tiles.size, columns = 4, spacing = 12.dp) { i, tileWidth ->
                        val tile = tiles[i]
                        MemberTile(
                            spec = tile,
                            armed = armedMember == tile.key,
                            accent = tint,
                            modifier = Modifier.width(tileWidth),
                            onTap = { if (isAdmin && tile.key != me) armedMember = if (armedMember == tile.key) null else tile.key },
                            onDelete = { armedMember = null; confirm = "removeMember:" + tile.key },
                        )
                    }
                }
            }
            Spacer(Modifier.height(40.dp))
            Column(verticalArrangement = Arrangement.spacedBy(36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Meeting slides use the palette's base-to-deep ramp. Group slides use the green
                // ramp below.
                val ramp = listOf(pal.base, pal.deep)
                // The group slides run from the palette green to a darker shade of it.
                val groupRamp = listOf(pal.green, Color(pal.green.red * 0.7f, pal.green.green * 0.7f, pal.green.blue * 0.7f))
                // Inert meetings deliberately get no slides at all.
                if (inert) { }
                else if (isMeeting) {
                    // A dialog opened from history hides the attendance slide. The admin's cancel
                    // slide is still shown.
                    if (!fromHistory) SlideToAction(
                        if (running) {
                            if (absent) L("Slide to enter meeting") else L("Slide to leave meeting")
                        } else {
                            if (absent) L("Slide to attend") else L("Slide if you can\u2019t attend")
                        },
                        ramp,
                    ) {
                        // The slide toggles the user's state. `absent` is the current opposite, so
                        // passing it flips presence during an open meeting, or attendance before
                        // the meeting starts.
                        if (running) ChatManager.setMeetingPresence(profile, present = absent)
                        else ChatManager.setAttendance(profile, attending = absent)
                        onClose()
                    }
                    if (isAdmin)
                        SlideToAction(L("Slide to cancel meeting"), ramp) { confirm = "cancelMeeting" }
                } else if (isAdmin) {
                    // An admin sees only one slide, chosen by context: clearing history from
                    // inside the chat, or deleting the group from outside it.
                    if (fromChat) {
                        SlideToAction(L("Slide to clear the Group Chat history"), groupRamp) { confirm = "clear" }
                    } else SlideToAction(L("Slide to delete this Group"), groupRamp) { confirm = "delete" }
                } else {
                    // A non-admin can clear their own chats only from inside the chat. The leave
                    // slide is always shown.
                    if (fromChat) SlideToAction(L("Slide to clear your Chats from the Group"), groupRamp) { confirm = "clearMine" }
                    SlideToAction(L("Slide to leave the Group"), groupRamp) { confirm = "leave" }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
