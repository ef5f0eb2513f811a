/*
 * Builds the desktop friends screen: a header with search, Meetings and Groups toggles and a
 * list/grid switch, then the action controls, any pending requests, and one cell per meeting,
 * group or friend. friendsEntries combines the UiState lists, the search text and the set of chat
 * keys found by message search into ordered entries. FriendsScreen then shows these entries as
 * list rows or grid cards. EntryCell lays out every cell, while FriendCell, GroupCell and
 * MeetingCell supply its text, avatar and click targets. Clicks write to UiState: they open a
 * dialog or chat, or flip a toggle.
 */
package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.delay
import pro.norritix.shared.L
import pro.norritix.shared.W
import pro.norritix.shared.MeetingFormat
import pro.norritix.shared.MeetingRules
import pro.norritix.shared.SouverainsApi

/** A control of the friends screen that opens a dialog: a capsule in list view, a tile in grid view. */
data class GridActionEntry(val id: String, val label: String, val icon: ImageVector, val dialog: Dialog)

/**
 * Built again on each composition of FriendsScreen. Each id becomes a grid key as "a:" + id, and
 * each entry carries the dialog that its click assigns to UiState.dialog; the meeting entry gets a
 * new Dialog.CreateMeeting() every time.
 */
private fun actionEntries() = listOf(
    GridActionEntry("code", L("Add by code"), Icons.Filled.PersonAdd, Dialog.AddByCode),
    GridActionEntry("group", L("Create group"), Icons.Filled.GroupAdd, Dialog.CreateGroup),
    GridActionEntry("meeting", L("Create meeting"), Icons.Filled.CalendarMonth, Dialog.CreateMeeting()),
    GridActionEntry("invite", L("Invite"), Icons.Filled.Share, Dialog.Invite),
)

/**
 * The prefix keeps keys of different kinds apart: a friend id "x" becomes "f:x" and a group key
 * "x" becomes "g:x". Lazy lists need each key once, so ids must be unique within a kind. Meetings
 * and groups share the group key, but friendsEntries puts each group in only one kind, chosen by
 * isMeeting.
 */
private fun entryKey(e: Entry): Any = when (e) {
    is Entry.Friend -> "f:" + e.friend.id
    is Entry.Group -> "g:" + e.group.key
    is Entry.Meeting -> "m:" + e.group.key
}

/**
 * Meetings (by start), then groups, then friends. [search] matches names case-insensitively, or
 * conversations whose messages matched ([chatMatches]); the Meetings / Groups toggles narrow the kinds.
 */
internal fun friendsEntries(friends: List<FriendItem>, groups: List<GroupItem>, search: String, chatMatches: Set<String>): List<Entry> {
    // The search is trimmed, so a query of only spaces matches everything.
    val q = search.trim()
    // Name matching ignores case, and a key found in chatMatches matches even when the name does
    // not. Friends pass their id as the key; groups and meetings pass their group key.
    fun hit(name: String, key: String) = q.isEmpty() || name.contains(q, ignoreCase = true) || key in chatMatches
    // sortedBy puts a meeting with a null start before all others, and MeetingCell draws nothing
    // for such a meeting.
    val meetings = groups.filter { it.isMeeting && hit(it.name, it.key) }.sortedBy { it.meetingStart }.map { Entry.Meeting(it) }
    // The Meetings toggle is checked first, so with both toggles on only meetings are listed.
    if (UiState.meetingsFilter) return meetings
    val plain = groups.filter { !it.isMeeting && hit(it.name, it.key) }.map { Entry.Group(it) }
    // Groups-only keeps the meetings in front of the plain groups and drops only the friends.
    if (UiState.groupsOnly) return meetings + plain
    return meetings + plain + friends.filter { hit(it.name, it.id) }.map { Entry.Friend(it) }
}

@Composable
fun FriendsScreen() {
    var search by remember { mutableStateOf("") }
    // Keys of conversations whose messages contain the search words; loadChatMatches fills it and
    // friendsEntries reads it.
    val chatMatches = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Meeting rows read this, so their phase (upcoming / open / ended) follows the clock.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // Updates the clock every 30 seconds for as long as the screen stays composed; the effect is
    // cancelled when the screen leaves.
    LaunchedEffect(Unit) { while (true) { delay(30_000); now.value = System.currentTimeMillis() } }
    // Restarts on every change of search and cancels the previous run, so the 250 ms delay acts as
    // a debounce: only text left unchanged for 250 ms starts a message search. A blank search
    // clears the matches at once, without waiting.
    LaunchedEffect(search) {
        // Trimming first avoids empty pieces at the ends. A blank search still splits into one
        // empty piece, and the filter removes it, leaving no words.
        val words = search.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) chatMatches.value = emptySet() else { delay(250); loadChatMatches(words, chatMatches) }
    }
    // Recomputed on every composition from UiState, the search text and the current chat matches.
    val entries = friendsEntries(UiState.friends, UiState.groups, search, chatMatches.value)
    val actions = actionEntries()
    // Message shown when there are no entries: loading comes first, then a non-blank search, then
    // the plain empty state.
    val empty = if (!UiState.friendsLoaded) L("Loading…") else if (search.isNotBlank()) L("No matches") else W(L("No friends yet"))

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every keystroke writes search, which rebuilds the entries and restarts the debounced
            // message search.
            SearchField(search, { search = it }, W(L("Search friends, groups and chats")), Modifier.weight(1f))
            ToggleChip(L("Meetings"), UiState.meetingsFilter) { UiState.meetingsFilter = !UiState.meetingsFilter }
            ToggleChip(L("Groups"), UiState.groupsOnly) { UiState.groupsOnly = !UiState.groupsOnly }
            // The view switch. Its icon and description name the view that a click would switch
            // to, not the current one.
            Box(
                Modifier.size(42.dp).background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                    .plainClickable { UiState.listView = !UiState.listView },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (UiState.listView) Icons.Filled.GridView else Icons.AutoMirrored.Filled.ViewList,
                    if (UiState.listView) L("Grid view") else L("List view"), Modifier.size(20.dp), tint = Color.White,
                )
            }
        }
        // Action capsules appear as a horizontally scrolling row only in list view; grid view
        // shows the same actions as tiles inside the grid.
        if (UiState.listView) Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) { actions.forEach { a -> Capsule(a.label, PalettePane, a.icon) { UiState.dialog = a.dialog } } }
        // Sits above the entries in both views and takes no space when nothing is pending.
        PendingRequests()
        if (UiState.listView) {
            if (entries.isEmpty()) EmptyText(empty, Modifier.fillMaxSize())
            else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                // Keys come from entryKey, so a row keeps its state when entries are added,
                // removed or reordered.
                items(entries.size, key = ListItemKeyAt(::entryKey, entries), contentType = ListItemContentTypeAt(ListDefaultContentType, entries)) { i ->
                    FriendsListItemContent(entries, now)(this, i)
                    // The divider starts 74 dp in, so no line runs under the avatar area.
                    HorizontalDivider(Modifier.padding(start = 74.dp), color = Color.White.copy(alpha = 0.08f))
                }
            }
        } else LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(10.dp)) {
            // Action tiles come first in the grid, one cell each. Their "a:" keys cannot collide
            // with the "f:", "g:" and "m:" keys of the entries in the same grid.
            items(
                actions.size, key = GridItemKeyAt({ "a:" + it.id }, actions),
                span = GridItemSpanAt({ _, _ -> GridItemSpan(1) }, actions),
                contentType = GridItemContentTypeAt(GridDefaultContentType, actions),
            ) { i -> ActionTile(actions[i]) }
            // With no entries, the message spans the whole grid line under the tiles instead of
            // filling one cell.
            if (entries.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { EmptyText(empty, Modifier.padding(top = 40.dp)) }
            // Uses the same keys and content types as the list view; only the item content
            // differs.
            items(entries.size, key = ListItemKeyAt(::entryKey, entries), contentType = ListItemContentTypeAt(ListDefaultContentType, entries)) { i ->
                FriendsScreenItemContent(entries, now)(this, i)
            }
        }
    }
}

/**
 * Centres the text across the full width, on top of the modifier the caller passes: list view
 * passes fillMaxSize and grid view a top padding.
 */
@Composable
private fun EmptyText(text: String, modifier: Modifier) = Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
    Text(text, color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp)
}

/**
 * Header chip for the Meetings and Groups filters; HeaderToggle picks the fill and text colour
 * from on.
 */
@Composable
private fun ToggleChip(label: String, on: Boolean, onClick: () -> Unit) = Box(
    Modifier.height(42.dp).clip(RoundedCornerShape(12.dp)).background(HeaderToggle.fill(on)).plainClickable(onClick = onClick)
        .padding(horizontal = 12.dp),
    contentAlignment = Alignment.Center,
) { Text(label, color = HeaderToggle.ink(on), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }

/**
 * Grid tile for one action. Its 6 dp padding and 200 dp height match the cards in EntryCell, so
 * tiles and cards line up in the grid.
 */
@Composable
private fun ActionTile(a: GridActionEntry) = Column(
    Modifier.padding(6.dp).fillMaxWidth().height(200.dp).clip(RoundedCornerShape(16.dp)).background(PalettePane)
        .plainClickable { UiState.dialog = a.dialog },
    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
) {
    Icon(a.icon, null, Modifier.size(36.dp), tint = PaletteAccent)
    Spacer(Modifier.height(8.dp))
    Text(a.label, color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center)
}

/** Chat requests and group invitations waiting for an answer. */
@Composable
private fun PendingRequests() {
    // Walks a copy taken at this point, not the live collection.
    val requests = UiState.pendingRequests.toList()
    if (requests.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        requests.forEach { r ->
            val group = r.type == RequestType.GROUP
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surfacePanel).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                AvatarThumb(40, group = group, tint = if (group) Brand.groupCard else Brand.friendCard)
                Column(Modifier.weight(1f)) {
                    Text(r.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // A group invitation with a meetingStart reads as a meeting invitation. A
                    // missing group name shows as an empty string in the text.
                    Text(
                        if (!group) L("wants to chat with you")
                        else if (r.meetingStart != null) L("invites you to the meeting {0}", r.groupName.orEmpty())
                        else L("invites you to the group {0}", r.groupName.orEmpty()),
                        color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp,
                    )
                    // The request's status shows only when it is not blank, in at most two lines.
                    if (r.status.isNotBlank()) Text(r.status, color = Color.White.copy(alpha = 0.45f), fontSize = 12.sp, maxLines = 2)
                }
                // A group invitation without a groupId does nothing on Accept or Decline. Chat
                // requests need only the sender's id and name.
                Capsule(L("Accept"), Brand.orange, Icons.Filled.Check) {
                    if (!group) UiState.acceptFriendRequest(r.norritixId, r.name)
                    else r.groupId?.let { UiState.acceptGroupInvite(r.norritixId, r.name, it, r.groupName.orEmpty(), r.meetingStart, r.meetingEnd, r.meetingSeries) }
                }
                Capsule(L("Decline"), PalettePane, Icons.Filled.Close) {
                    if (!group) UiState.declineFriendRequest(r.norritixId, r.name)
                    else r.groupId?.let { UiState.rejectGroupInvite(r.norritixId, it, r.groupName.orEmpty()) }
                }
                // Blocking is offered only for chat requests, not for group invitations.
                if (!group) Capsule(L("Block"), PaletteRed, Icons.Filled.Block) { UiState.blockFriendRequest(r.norritixId, r.name, true) }
            }
        }
    }
}

/** One friend, group or meeting: a list row, or ([card]) a grid card. */
@Composable
private fun EntryCell(
    card: Boolean,
    fill: Color,
    title: String,
    subtitle: String,
    unread: Int,
    onClick: () -> Unit,
    onTitle: () -> Unit = onClick,
    avatar: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Unread badge, drawn only when unread > 0, with the text capped: 7 shows "7" and 150 shows
    // "99+".
    val badge: @Composable (Modifier) -> Unit = { m ->
        if (unread > 0) Box(m.size(22.dp).clip(CircleShape).background(Brand.orange), contentAlignment = Alignment.Center) {
            Text(if (unread > 99) "99+" else "$unread", color = SurfaceInk.onTint(Brand.orange), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
    // Title and subtitle. The title has its own click target, onTitle, which defaults to onClick.
    // The subtitle is left out when empty and gets two lines on cards but one in rows.
    val name: @Composable (TextAlign) -> Unit = { align ->
        Text(title, Modifier.plainClickable(onClick = onTitle), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = align)
        if (subtitle.isNotEmpty()) Text(subtitle, color = Color.White.copy(alpha = 0.55f), fontSize = 14.sp, maxLines = if (card) 2 else 1,
            overflow = TextOverflow.Ellipsis, textAlign = align)
    }
    // Card layout: the avatar with the badge over its top-end corner, centred text, then the
    // actions. The fill is drawn at 22 % opacity.
    if (card) Column(
        Modifier.padding(6.dp).fillMaxWidth().height(200.dp).clip(RoundedCornerShape(16.dp)).background(fill.copy(alpha = 0.22f))
            .plainClickable(onClick = onClick).padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box { avatar(); badge(Modifier.align(Alignment.TopEnd)) }
        name(TextAlign.Center)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp), content = actions)
    } else Row(
        Modifier.fillMaxWidth().plainClickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Row layout: the avatar, then the text taking the remaining width, then the actions, with
        // the badge at the far end.
        avatar()
        Column(Modifier.weight(1f)) { name(TextAlign.Start) }
        actions()
        badge(Modifier)
    }
}

/**
 * Marks the group as active, then opens its chat keyed by the group key. readOnly is passed
 * through unchanged.
 */
private fun openGroup(g: GroupItem, readOnly: Boolean = false) {
    UiState.activeGroupId = g.id
    UiState.openChat(ChatTarget(g.key, g.name, groupId = g.id, readOnly = readOnly))
}

/**
 * A friend who is not yet active shows "Waiting for acceptance" instead of a status, and the chat
 * opens with waiting set. Clicking the name runs friendNameAction instead of opening the chat;
 * clicking the avatar opens the profile.
 */
@Composable
private fun FriendCell(f: FriendItem, card: Boolean) = EntryCell(
    card, Brand.friendCard, f.name, if (f.active) f.status else L("Waiting for acceptance"), f.unread,
    onClick = { UiState.openChat(ChatTarget(f.id, f.name, waiting = !f.active)) },
    onTitle = { UiState.friendNameAction(f) },
    avatar = {
        AvatarThumb(if (card) 72 else 46, online = f.presence == SouverainsApi.Presence.ONLINE, b64 = f.photo, tint = Brand.friendCard,
            onClick = { UiState.dialog = Dialog.Profile(f.id) })
    },
)

/**
 * Differs from FriendCell in its subtitle (admin or not), colour and group avatar, and in opening
 * the group profile on an avatar click. A click on the title falls back to opening the group.
 */
@Composable
private fun GroupCell(g: GroupItem, card: Boolean) = EntryCell(
    card, Brand.groupCard, g.name, if (g.isAdmin) L("You are Group admin") else L("Group"), g.unread,
    onClick = { openGroup(g) },
    avatar = {
        AvatarThumb(if (card) 72 else 46, group = true, b64 = g.imageBase64, tint = Brand.groupCard,
            onClick = { UiState.dialog = Dialog.GroupProfile(g.id) })
    },
)

@Composable
private fun MeetingCell(g: GroupItem, now: Long, onCopy: () -> Unit, card: Boolean) {
    // Draws nothing without a start. meetingStart and meetingEnd are in epoch seconds.
    val start = g.meetingStart ?: return
    // A meeting that is not active counts as cancelled, whatever the clock says. Otherwise the
    // phase comes from start, end and now converted from milliseconds to seconds: for example,
    // 1_700_000_030_000 ms becomes 1_700_000_030.
    val phase = if (!g.meetingActive) MeetingRules.Phase.CANCELLED else MeetingRules.phase(start, g.meetingEnd, now / 1000)
    val state = when (phase) {
        MeetingRules.Phase.UPCOMING -> if (g.meetingAbsent) L("You can't attend") else L("Upcoming")
        MeetingRules.Phase.OPEN -> L("Open now · {0} present", g.meetingPresent)
        MeetingRules.Phase.PAST -> L("Ended")
        MeetingRules.Phase.CANCELLED -> L("Cancelled")
    }
    // The subtitle joins the date range, with seconds scaled to milliseconds for MeetingFormat,
    // and the phase text. Ended and cancelled meetings open read-only.
    EntryCell(
        card, Brand.groupCard, g.name, MeetingFormat.dateTimeRange(start * 1000, g.meetingEnd?.let { it * 1000 }) + " · " + state, g.unread,
        onClick = { openGroup(g, readOnly = phase == MeetingRules.Phase.PAST || phase == MeetingRules.Phase.CANCELLED) },
        avatar = {
            MeetingDateDisc(start, if (card) 72 else 46, isPast = phase == MeetingRules.Phase.PAST, highlighted = phase == MeetingRules.Phase.OPEN,
                onDateTapped = { UiState.dialog = Dialog.GroupProfile(g.id) })
        },
    ) {
        // Join appears only while the meeting is open; the copy icon is always shown.
        if (phase == MeetingRules.Phase.OPEN) Capsule(L("Join"), Brand.green, Icons.Filled.Videocam) { UiState.openMeeting(g.id, g.name, g.systemId) }
        Icon(Icons.Filled.ContentCopy, L("Copy meeting"), Modifier.size(30.dp).clip(CircleShape).plainClickable(onClick = onCopy).padding(5.dp),
            tint = Color.White.copy(alpha = 0.7f))
    }
}

/**
 * Thin wrappers: rows set card to false and cards set it to true.
 */
@Composable fun FriendRow(f: FriendItem) = FriendCell(f, card = false)
@Composable fun GroupRow(g: GroupItem) = GroupCell(g, card = false)
@Composable fun MeetingRow(g: GroupItem, now: Long, onCopy: () -> Unit) = MeetingCell(g, now, onCopy, card = false)
@Composable fun FriendCard(f: FriendItem) = FriendCell(f, card = true)
@Composable fun GroupCard(g: GroupItem) = GroupCell(g, card = true)
@Composable fun MeetingCard(g: GroupItem, now: Long, onCopy: () -> Unit) = MeetingCell(g, now, onCopy, card = true)

/** Copies the meeting's name, date range and an invitation line to the clipboard. */
fun copyMeeting(g: GroupItem) {
    // A meeting without a start copies nothing and shows no toast.
    val start = g.meetingStart ?: return
    val text = listOf(
        g.name,
        MeetingFormat.dateTimeRange(start * 1000, g.meetingEnd?.let { it * 1000 }),
        L("You are invited to the meeting {0} on Norritix.", g.name),
    ).joinToString("\n")
    // runCatching turns any failure to reach the clipboard into the "Could not copy" toast instead
    // of an exception.
    val ok = runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }.isSuccess
    UiState.showToast(if (ok) L("Copied") else L("Could not copy"))
}
