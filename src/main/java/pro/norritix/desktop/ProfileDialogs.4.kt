package pro.norritix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import pro.norritix.shared.GroupManager
import pro.norritix.shared.Identity
import pro.norritix.shared.L
import pro.norritix.shared.MeetingAlerts
import pro.norritix.shared.MeetingRules
import pro.norritix.shared.MeetingText
import pro.norritix.shared.NorritixSystems
import pro.norritix.shared.SouverainsApi
import pro.norritix.shared.SouverainsApi.NorritixProfile
import pro.norritix.shared.isMeeting
import pro.norritix.shared.meetingIsRunning
import pro.norritix.shared.meetingPhase

@Composable fun GroupProfileDialog(groupId: Int, fromChat: Boolean, onClose: () -> Unit, fromHistory: Boolean = false) {
    val group = UiState.groups.firstOrNull { it.id == groupId }
    val profile = GroupManager.groups.collectAsState().value.firstOrNull { it.id == groupId }
    val members = remember { mutableStateOf<List<NorritixProfile>>(emptyList()) }
    val pendingInvitees = remember { mutableStateOf<List<NorritixProfile>>(emptyList()) }
    val tileOrder = remember { mutableStateOf<List<String>>(emptyList()) }
    val confirm = remember { mutableStateOf<String?>(null) } // "delete", "cancelMeeting", "clear", "clearMine", "leave" or "resend:<uuid>"
    val showAlerts = remember { mutableStateOf(false) }   // per-meeting alert configuration
    val inviteMore = remember { mutableStateOf(false) }
    val editingAbout = remember { mutableStateOf(false) }
    val aboutDraft = remember { mutableStateOf("") }
    val editingTime = remember { mutableStateOf(false) }
    val timeDraftMs = remember { mutableStateOf(0L) }
    val durationDraft = remember { mutableStateOf(30) }
    val armedMember = remember { mutableStateOf<String?>(null) }

    val me = Identity.norritixId()
    val isMeeting = profile?.isMeeting == true
    // A meeting whose meetingActive is false or unknown (null profile or field) counts as
    // cancelled.
    val cancelled = isMeeting && profile?.meetingActive != true
    val adminUuid = profile?.adminUuid ?: ""
    val name = group?.name ?: if (isMeeting) L("Meeting") else L("Group")
    val aboutUs = profile?.aboutUs ?: ""
    // The admin is found in the roster by the group's adminUuid.
    val adminMember = members.value.firstOrNull { it.uuid == adminUuid }
    // Falls back to a generic label while the roster is still empty, when the admin is not in it,
    // or when the admin's name is empty.
    val adminName = adminMember?.name?.takeIf { it.isNotEmpty() } ?: L("The admin")
    val meetingStart = profile?.meetingStart ?: 0L
    // With no profile yet, the phase defaults to OPEN, so past stays false until the profile
    // arrives.
    val phase = profile?.meetingPhase() ?: MeetingRules.Phase.OPEN
    val past = isMeeting && !cancelled && phase == MeetingRules.Phase.PAST
    // A cancelled or finished meeting is shown without edit controls.
    val inert = cancelled || past
    // Admin controls are withheld from an inert meeting even for the real admin.
    val isAdmin = group != null && group.isAdmin && !inert
    val running = profile?.meetingIsRunning() ?: false
    val absent = profile?.meetingAbsent == true
    val pal = BrandTheme.palette(group?.systemId)
    val tint = if (isMeeting) pal.base else pal.green

    // Keeps only the invitees that are not yet in the roster.
    fun refreshPending(roster: List<NorritixProfile>) {
        // UUIDs are compared lowercased, so an invitee whose UUID differs only in case from a
        // member's is still dropped.
        val inRoster = roster.mapTo(HashSet()) { it.uuid.lowercase() }
        pendingInvitees.value = pendingInvitees.value.filterNot { it.uuid.lowercase() in inRoster }
    }

    LaunchedEffect(groupId) {
        SouverainsApi.getGroupMembers(me, groupId).onSuccess { infos ->
            members.value = infos
            refreshPending(infos)
            // Seed the tile order once: members, then pending invitees; admin first, then by name.
            if (tileOrder.value.isEmpty()) {
                // distinct() keeps a UUID that is both a member and a pending invitee from
                // appearing twice.
                val seeded = (infos.map { it.uuid } + pendingInvitees.value.map { it.uuid }).distinct()
                val ordered = seeded.sortedWith(
                    compareBy<String> { if (it == adminUuid) 0 else 1 }
                        .thenBy { uuid ->
                            (infos.firstOrNull { it.uuid == uuid }
                                ?: pendingInvitees.value.firstOrNull { it.uuid == uuid })?.name?.lowercase() ?: ""
                        },
                )
                tileOrder.value = ordered
            }
        }
        // Re-read the roster whenever this group's membership changes.
        GroupManager.membersChanged.collect { changedGroupId ->
            if (changedGroupId == groupId) {
                // The tile order is not reseeded here.
                SouverainsApi.getGroupMembers(me, groupId).onSuccess {
                    members.value = it
                    refreshPending(it)
                }
            }
        }
    }

    // A participant who joined is shown as a pending tile unless already a member.
    LaunchedEffect(groupId) {
        // Kept in its own effect because the collect in the effect above suspends for as long as
        // that flow keeps emitting, so code after it would not run.
        GroupManager.memberJoined.collect { pj ->
            if (pj.groupId != groupId) return@collect
            val alreadyMember = members.value.any { it.uuid.equals(pj.uuid, ignoreCase = true) }
            // Joins with an empty name are ignored, as are UUIDs already shown as members or
            // pending, compared case-insensitively.
            if (pj.name.isNotEmpty() && !alreadyMember &&
                pendingInvitees.value.none { it.uuid.equals(pj.uuid, ignoreCase = true) }
            ) {
                pendingInvitees.value = pendingInvitees.value + NorritixProfile(
                    uuid = pj.uuid,
                    name = pj.name,
                    publicKey = pj.publicKey,
                )
            }
        }
    }

    // Close if the group no longer exists.
    val gs = UiState.groups.toList()
    // Keyed on a snapshot copy, so the check reruns whenever the group list changes, not only on
    // first composition.
    LaunchedEffect(gs) { if (UiState.groups.none { it.id == groupId }) onClose() }

    if (inviteMore.value) {
        FriendPickPanel(
            L("Invite to {0}", name),
            (members.value.map { it.uuid } + pendingInvitees.value.map { it.uuid }).toSet(),
            onDismiss = { inviteMore.value = false },
        ) { picked, note ->
            GroupManager.invite(groupId, name, picked, note)
        }
        // While the picker is open it replaces the whole dialog; the profile panel, alerts and
        // confirmations are not composed.
        return
    }

    // Roster members first, then invitees not yet in the roster. Admin first,
    // then the saved tile order, then by name, case-insensitively.
    val presentUuids = members.value.mapTo(HashSet()) { it.uuid.lowercase() }
    // Filtered again here because the roster may have changed since the last refreshPending.
    val pending = pendingInvitees.value.filterNot { it.uuid.lowercase() in presentUuids }
    val tiles = members.value.map { it to false }
        .plus(pending.map { it to true })
        .sortedWith(
            compareBy<Pair<NorritixProfile, Boolean>> { if (it.first.uuid == adminUuid) 0 else 1 }
                .thenBy { tileOrder.value.indexOf(it.first.uuid).let { i -> if (i < 0) Int.MAX_VALUE else i } }
                .thenBy { it.first.name.lowercase() },
        )

    // Falls back to the default system, then to an empty name if neither resolves.
    val groupSystemName = (NorritixSystems.byId(group?.systemId) ?: NorritixSystems.defaultSystem())?.name ?: ""
    ProfilePanel(560, onClose,
        actions = group?.let { { MemberActions(isMeeting, inert, it, showAlerts) } },
    ) {
        GroupProfileContent(
            groupSystemName, pal, isMeeting, tint, isAdmin, adminName, name, meetingStart, profile, aboutUs,
            inert, past, tiles, phase, running, timeDraftMs, durationDraft, editingTime, group, groupId,
            editingAbout, aboutDraft, onClose, fromChat, inviteMore, members, adminUuid, armedMember, me,
            confirm, pendingInvitees, fromHistory, absent,
        )
    }

    if (showAlerts.value && group != null) {
        // A meeting without its own alerts starts from the last used configuration.
        val current = if (MeetingAlerts.hasAlerts(group.key)) MeetingAlerts.alertsFor(group.key) else MeetingAlerts.lastUsed
        MeetingAlertsDialog(current, pal.base, {
            showAlerts.value = false
        }, {
            MeetingAlerts.setAlertsFor(group.key, it)
            showAlerts.value = false
        })
    }

    // Confirmation dialogs for the menu actions.
    val c = confirm.value
    val historyMsg = L("If you continue, all Group chats, messages, and shared content—including photos, audio messages, videos, and files will be permanently deleted. This action cannot be undone. Because NORRITIX does not store recoverable copies of your data, your chat history cannot be restored.")
    when {
        c == "delete" -> {
            // Inserts a space before the question mark, e.g. "Delete the group Team?" becomes
            // "Delete the group Team ?". This only applies when the translated text has the name
            // directly followed by "?".
            val title = L("Delete the group {0}?", name).replace("$name?", "$name ?")
            BrandConfirmDialog(
                "",
                "",
                historyMsg,
                L("Delete Group"),
                Color.Red.copy(alpha = 0.85f),
                title = meetingHeadline(title, name, pal.light),
                onDismiss = {
                    confirm.value = null
                },
            ) {
                // The dialog closes before the group is removed, so the effect watching the group
                // list does not also close it.
                confirm.value = null
                onClose()
                UiState.groups.removeAll { it.id == groupId }
                Chats.drop(groupId)
                // The active selection moves to the first remaining group, or to null when none
                // remain.
                if (UiState.activeGroupId == groupId) UiState.activeGroupId = UiState.groups.firstOrNull()?.id
            }
        }

        c == "cancelMeeting" -> {
            val title = meetingHeadline(MeetingText.cancelConfirm(name), name, pal.light)
            BrandConfirmDialog(
                "",
                "",
                L("If you continue, the meeting is cancelled for every participant and its chat, messages and shared content are permanently deleted. This action cannot be undone."),
                L("Cancel meeting"),
                Color.Red.copy(alpha = 0.85f),
                title = title,
                onDismiss = { confirm.value = null },
            ) {
                confirm.value = null
                onClose()
                UiState.groups.removeAll { it.id == groupId }
                Chats.drop(groupId)
                if (UiState.activeGroupId == groupId) UiState.activeGroupId = UiState.groups.firstOrNull()?.id
            }
        }

        c == "clear" -> {
            BrandConfirmDialog(
                L("Delete ALL group messages of"),
                name,
                historyMsg,
                L("Delete permanently"),
                Color.Red.copy(alpha = 0.85f),
                onDismiss = {
                    confirm.value = null
                },
            ) {
                // Clearing keeps the group and its membership; only messages are deleted.
                confirm.value = null
                Chats.deleteAllMessages(groupId, name)
                onClose()
            }
        }

        c == "clearMine" -> {
            BrandConfirmDialog(
                L("Delete ALL your own messages from"),
                name,
                L("Your messages and shared content — including photos, audio messages, videos, and documents — will be removed from this Group for ALL members. Messages from other members are not affected. This action cannot be undone."),
                L("Delete my messages"),
                Color.Red.copy(alpha = 0.85f),
                onDismiss = {
                    confirm.value = null
                },
            ) {
                confirm.value = null
                Chats.deleteMine(groupId)
                onClose()
            }
        }

        c == "leave" -> {
            BrandConfirmDialog(
                L("Leave"),
                name,
                L("If you continue, you will not be member of the group anymore. If you want to rejoin later, you’ll need a new invitation."),
                L("Leave"),
                Color.Red.copy(alpha = 0.85f),
                onDismiss = {
                    confirm.value = null
                },
            ) {
                confirm.value = null
                onClose()
                UiState.groups.removeAll { it.id == groupId }
                Chats.drop(groupId)
                if (UiState.activeGroupId == groupId) UiState.activeGroupId = UiState.groups.firstOrNull()?.id
            }
        }

        // The confirm value carries the invitee's UUID after the "resend:" prefix.
        c != null && c.startsWith("resend:") -> {
            val uuid = c.removePrefix("resend:")
            // Matched with exact case; an unmatched or nameless invitee is shown as the generic
            // label.
            val who = pendingInvitees.value.find { it.uuid == uuid }?.name?.takeIf { it.isNotEmpty() }
                ?: L("Norritix")
            val resendTitle = if (isMeeting) L("Resend the invite for the meeting")
                else L("Resend the invite to join the group")
            val resendMsg = if (isMeeting) L("{0} hasn’t accepted the meeting invitation yet.", who)
                else L("{0} hasn’t accepted the group invitation yet.", who)
            BrandConfirmDialog(resendTitle, who, resendMsg,
                L("Resend"), tint.copy(alpha = 0.9f), SurfaceInk.onTint(tint, 0.9f),
                onDismiss = { confirm.value = null }) {
                confirm.value = null
                // profile may still be null here if the group has not loaded into GroupManager.
                GroupManager.resendInvite(profile, uuid)
            }
        }
    }
}
