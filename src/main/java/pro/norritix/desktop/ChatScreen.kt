/*
 * Renders one conversation: a header with back, call and profile actions, the message transcript
 * and a composer, along with the cards and lines used inside the transcript. State is read from
 * UiState, and actions write back to it, either by calling its methods or by setting
 * UiState.dialog to open a dialog. Each message shows as its own bubble or, when singleCardView is
 * on, as a row inside one shared card. The transcript scrolls to the newest message when the
 * message count changes. Clock times and calendar days use the system time zone.
 */
package pro.norritix.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import pro.norritix.shared.L
import pro.norritix.shared.MeetingFormat

/** The local calendar day of an epoch-ms instant. */
fun dayOf(at: Long): LocalDate = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate()

/**
 * Gives 24-hour local time, such as "14:05" for an instant five minutes past two in the afternoon.
 */
private fun clock(at: Long) = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))

@Composable
fun DateSeparator(day: LocalDate) {
    // Only today and yesterday get words. Any other day, including future ones, gets the long
    // localized date.
    val today = LocalDate.now()
    val label = when (day) {
        today -> L("Today")
        today.minusDays(1) -> L("Yesterday")
        else -> day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG))
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(label, Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.08f)).padding(horizontal = 12.dp, vertical = 4.dp),
            color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
    }
}

/**
 * Draws a centered, faint line for system messages. Alert messages are drawn in red.
 */
@Composable
fun SystemLine(m: UiMessage) = Text(
    m.text, Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 6.dp),
    color = if (m.alert) Brand.dangerRed else Color.White.copy(alpha = 0.5f), fontSize = 13.sp, textAlign = TextAlign.Center,
)

/**
 * Draws a centered card of at most 460 dp with a title, a detail line that is hidden when blank,
 * and a row of action buttons that may be empty.
 */
@Composable
private fun NoticeCard(title: String, detail: String, actions: @Composable () -> Unit) = Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
    Column(
        Modifier.widthIn(max = 460.dp).clip(RoundedCornerShape(14.dp)).background(Brand.surfacePanel).padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        if (detail.isNotBlank()) Text(detail, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, textAlign = TextAlign.Center)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
    }
}

/** A chat request in the transcript; Accept / Decline / Block while it is still pending. */
@Composable
fun FriendRequestCard(m: UiMessage, chat: ChatTarget) {
    // Buttons show only on a request someone else sent, and only while a CHAT request from this
    // chat's key is still pending. Otherwise the card shows just the title and the message text.
    val pending = !m.mine && UiState.pendingRequests.any { it.type == RequestType.CHAT && it.norritixId == chat.key }
    NoticeCard(if (m.mine) L("You asked {0} to chat", chat.name) else L("{0} wants to chat with you", chat.name), m.text) {
        if (pending) {
            // Block is called with true. Decline uses the same key and name without that flag.
            Capsule(L("Accept"), Brand.orange, Icons.Filled.Check) { UiState.acceptFriendRequest(chat.key, chat.name) }
            Capsule(L("Decline"), PalettePane, Icons.Filled.Close) { UiState.declineFriendRequest(chat.key, chat.name) }
            Capsule(L("Block"), PaletteRed, Icons.Filled.Block) { UiState.blockFriendRequest(chat.key, chat.name, true) }
        }
    }
}

/** A group or meeting invitation in the transcript; Accept / Decline while it is still pending. */
@Composable
fun GroupInviteCard(m: UiMessage, chat: ChatTarget) {
    val gid = m.groupId
    val name = m.groupName.orEmpty()
    // Buttons need an incoming invite whose group id matches a pending GROUP request.
    val pending = !m.mine && gid != null && UiState.pendingRequests.any { it.type == RequestType.GROUP && it.groupId == gid }
    // The meeting start and end are multiplied by 1000 before formatting, so they are taken as
    // seconds and passed on in milliseconds. A start of 60 becomes 60000. Without a start, the
    // message text is used as the detail.
    val start = m.meetingStart
    NoticeCard(
        if (start != null) L("Invitation to the meeting {0}", name) else L("Invitation to the group {0}", name),
        start?.let { MeetingFormat.dateTimeRange(it * 1000, m.meetingEnd?.let { e -> e * 1000 }) } ?: m.text,
    ) {
        // gid is checked again so it is known to be non-null inside the lambdas.
        if (pending && gid != null) {
            Capsule(L("Accept"), Brand.orange, Icons.Filled.Check) {
                UiState.acceptGroupInvite(chat.key, chat.name, gid, name, m.meetingStart, m.meetingEnd, m.meetingSeries)
            }
            Capsule(L("Decline"), PalettePane, Icons.Filled.Close) { UiState.rejectGroupInvite(chat.key, gid, name) }
        }
    }
}

/**
 * Only an image, document, video or voice message counts as media. Locations, polls and contacts
 * get no Save entry.
 */
private fun hasMedia(m: UiMessage) = m.imageBase64 != null || m.docId != null || m.videoId != null || m.audioBase64 != null

/**
 * Reply, React, Forward and Copy are always offered. Edit needs my own message with text, and
 * Delete needs my own message.
 */
private fun messageActions(m: UiMessage): List<ContextMenuItem> = buildList {
    add(ContextMenuItem(L("Reply")) { UiState.reply(m) })
    if (m.mine && m.text.isNotEmpty()) add(ContextMenuItem(L("Edit")) { UiState.edit(m) })
    add(ContextMenuItem(L("React")) { UiState.dialog = Dialog.Reactions(m.id) })
    add(ContextMenuItem(L("Forward")) { UiState.dialog = Dialog.Forward(m) })
    add(ContextMenuItem(L("Copy")) { UiState.copy(m) })
    if (hasMedia(m)) add(ContextMenuItem(L("Save")) { UiState.saveMedia(m) })
    if (m.mine) add(ContextMenuItem(L("Delete")) { UiState.delete(m) })
}

@Composable
private fun AttachmentLine(icon: ImageVector, text: String, ink: Color) = Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(icon, null, Modifier.size(18.dp), tint = ink)
    Spacer(Modifier.width(6.dp))
    Text(text, color = ink, fontSize = 14.sp)
}

/**
 * One message: a bubble, or a row of the chat's single card ([UiState.singleCardView]) headed by its author;
 * right-click for reply, edit, react, forward, copy, save and delete.
 */
@Composable
fun MessageRow(m: UiMessage, isGroup: Boolean) {
    val card = UiState.singleCardView
    // In card mode the bubble is transparent because the transcript's card supplies the
    // background.
    val bubble = if (card) Color.Transparent else if (m.mine) Brand.chatMine else Brand.surfacePanel
    // Only my own bubble outside card mode picks its ink from the bubble colour. Everything else
    // uses white.
    val ink = if (m.mine && !card) SurfaceInk.onTint(bubble) else Color.White
    val faint = ink.copy(alpha = 0.6f)
    val image = rememberBase64Image(m.imageBase64)
    ContextMenuArea(items = { messageActions(m) }) {
        // Outside card mode, my bubbles sit on the right. In card mode, every row starts at the
        // left and fills the width.
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp), horizontalArrangement = if (m.mine && !card) Arrangement.End else Arrangement.Start) {
            Column(
                (if (card) Modifier.fillMaxWidth() else Modifier.widthIn(max = 520.dp)).clip(RoundedCornerShape(14.dp)).background(bubble)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // As bubbles, only others' messages in a group are labelled. In card mode, every
                // row is labelled, and mine say "You". A null sender name leaves the row
                // unlabelled.
                val author = if (!card) m.senderName.takeIf { isGroup && !m.mine } else if (m.mine) L("You") else m.senderName
                if (author != null) {
                    Text(author, color = if (m.mine) Brand.yellow else Brand.senderColor(m.senderCode), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // The quote box shows when either a quoted text or a quoted author is present.
                if (m.quotedText != null || m.quotedAuthorName != null) Column(
                    Modifier.clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.25f)).padding(8.dp),
                ) {
                    Text(if (m.quotedForward) L("Forwarded") else m.quotedAuthorName.orEmpty(), color = faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // A forwarded copy names its original author; a reply quotes the text.
                    (if (m.quotedForward) m.quotedAuthorName else m.quotedText)?.takeIf { it.isNotEmpty() }
                        ?.let { Text(it, color = faint, fontSize = 13.sp, maxLines = 3) }
                }
                // Clicking the photo opens it in the image viewer dialog, using the same base64
                // data.
                if (image != null) Image(
                    image, L("Photo"), Modifier.heightIn(max = 260.dp).clip(RoundedCornerShape(10.dp))
                        .plainClickable { UiState.dialog = Dialog.ViewImage(m.imageBase64!!) },
                    contentScale = ContentScale.Fit,
                )
                // The size is rounded up to whole kilobytes: 1 and 1024 bytes give "1 KB", 1025
                // bytes give "2 KB" and 0 bytes give "0 KB". An unnamed document is labelled
                // "Document".
                if (m.docId != null) AttachmentLine(Icons.Filled.Description, listOfNotNull(m.docName ?: L("Document"), m.docSize?.let { "${(it + 1023) / 1024} KB" }).joinToString(" · "), ink)
                if (m.videoId != null) AttachmentLine(Icons.Filled.Videocam, L("Video"), ink)
                // A click starts or stops this message's audio. The icon shows Stop only while
                // VoicePlayer reports this message id as playing.
                if (m.audioBase64 != null) Box(Modifier.plainClickable { VoicePlayer.toggle(m.id, m.audioBase64) }) {
                    AttachmentLine(if (VoicePlayer.playing == m.id) Icons.Filled.Stop else Icons.Filled.PlayArrow, L("Voice message") + (m.audioDuration?.let { " · " + voiceClock(it) } ?: ""), ink)
                }
                // The location is live only while liveUntil is set and the sharing has not ended.
                // Coordinates show five decimals, such as "52.52000, 13.40500".
                if (m.latitude != null && m.longitude != null) AttachmentLine(
                    Icons.Filled.LocationOn,
                    (if (m.liveUntil != null && !m.locationEnded) L("Live location") else L("Location")) + " · %.5f, %.5f".format(m.latitude, m.longitude), ink,
                )
                if (m.pollId != null) AttachmentLine(Icons.Filled.Poll, L("Poll"), ink)
                if (m.contactName != null) AttachmentLine(Icons.Filled.Person, m.contactName, ink)
                if (m.text.isNotEmpty()) {
                    // Text over 700 characters is cut to 700 followed by an ellipsis: 701
                    // characters give 700 plus "…". The full text opens through Read more.
                    Text(if (m.text.length > 700) m.text.take(700) + "…" else m.text, color = ink, fontSize = 15.sp)
                    if (m.text.length > 700) Text(L("Read more"), Modifier.plainClickable { UiState.dialog = Dialog.FullText(m.text) },
                        color = if (m.mine) ink else Brand.yellow, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // My reaction, the other side's reaction and every group reaction are joined
                    // with no separator.
                    val reactions = listOfNotNull(m.reaction, m.norritixReaction) + m.groupReactions.map { it.emoji }
                    if (reactions.isNotEmpty()) Text(reactions.joinToString(""), color = ink, fontSize = 14.sp)
                    if (m.edited) Text(L("edited"), color = faint, fontSize = 11.sp)
                    Text(clock(m.at), color = faint, fontSize = 11.sp)
                    // A clock shows while the message is pending. After that, a double tick shows
                    // once it is read, otherwise a single tick.
                    if (m.mine) Icon(
                        if (m.pending) Icons.Filled.Schedule else if (m.read) Icons.Filled.DoneAll else Icons.Filled.Done,
                        null, Modifier.size(14.dp), tint = faint,
                    )
                }
            }
        }
    }
}

@Composable
private fun HeaderButton(icon: ImageVector, label: String, onClick: () -> Unit) = Box(
    Modifier.size(40.dp).clip(CircleShape).plainClickable(onClick = onClick), contentAlignment = Alignment.Center,
) { Icon(icon, label, Modifier.size(22.dp), tint = Color.White) }

/**
 * Draws the strip above the composer for a reply or an edit: a title, one line of the text, and a
 * close button that runs onCancel.
 */
@Composable
private fun DraftBanner(title: String, text: String, onCancel: () -> Unit) = Row(
    Modifier.fillMaxWidth().background(Brand.surfacePanel).padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically,
) {
    Column(Modifier.weight(1f)) {
        Text(title, color = Brand.yellow, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(text, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, maxLines = 1)
    }
    HeaderButton(Icons.Filled.Close, L("Cancel"), onCancel)
}

/** The conversation [chat]: header with back, calls and profile; the transcript; the composer. */
@Composable
fun ChatScreen(chat: ChatTarget) {
    val gid = chat.groupId
    val isGroup = gid != null
    // The profile dialog is marked as opened from the chat. Back uses the same dialog to return to
    // a profile.
    val profile: Dialog = if (gid != null) Dialog.GroupProfile(gid, fromChat = true) else Dialog.Profile(chat.key, fromChat = true)
    val photo = if (gid != null) UiState.groups.firstOrNull { it.id == gid }?.imageBase64 else UiState.friends.firstOrNull { it.id == chat.key }?.photo
    val list = UiState.messages(chat.key)
    val listState = rememberLazyListState()
    // The effect is keyed on the count, so a new message scrolls to the bottom and an edit does
    // not.
    LaunchedEffect(list.size) { if (list.isNotEmpty()) listState.scrollToItem(list.size - 1) }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(Modifier.fillMaxWidth().height(56.dp).background(Brand.surfaceDeep).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            HeaderButton(Icons.AutoMirrored.Filled.ArrowBack, L("Back")) {
                UiState.closeChat()
                // A chat opened from a profile leads back to that profile.
                if (UiState.backFromProfile) { UiState.backFromProfile = false; UiState.dialog = profile }
            }
            // The avatar and the name column both open the profile.
            AvatarThumb(36, group = isGroup, b64 = photo, tint = if (isGroup) Brand.groupCard else Brand.friendCard, onClick = { UiState.dialog = profile })
            Column(Modifier.weight(1f).padding(start = 10.dp).plainClickable { UiState.dialog = profile }) {
                Text(chat.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                if (chat.waiting) Text(L("Waiting for acceptance"), color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
            }
            // Call buttons are hidden for read-only chats and for chats still waiting for
            // acceptance.
            if (!chat.readOnly && !chat.waiting) {
                HeaderButton(Icons.Filled.Call, L("Audio call")) {
                    // A group id decides whether a group call or a one-to-one call starts. The
                    // false here and the true below choose audio or video.
                    if (gid != null) UiState.startGroupCall(gid, chat.name, false) else UiState.startCall(chat.key, chat.name, false)
                }
                HeaderButton(Icons.Filled.Videocam, L("Video call")) {
                    if (gid != null) UiState.startGroupCall(gid, chat.name, true) else UiState.startCall(chat.key, chat.name, true)
                }
            }
        }
        if (list.isEmpty()) Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(L("No messages yet"), color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp)
        } else LazyColumn(Modifier.weight(1f).fillMaxWidth().then(
            // One card holds the whole transcript when the chat layout asks for it.
            if (UiState.singleCardView) Modifier.padding(12.dp).clip(RoundedCornerShape(14.dp)).background(Brand.surfacePanel) else Modifier,
        ), state = listState) {
            // Items are keyed by message id, so rows keep their state when messages are added or
            // removed.
            items(list.size, key = ChatScreenItemKey({ _, m -> (m as UiMessage).id }, list), contentType = ChatScreenItemContentType(list)) { i ->
                ChatScreenItemContent(list, list, chat, isGroup)(this, i)
            }
        }
        // A read-only chat shows a notice in place of the composer. The message is built only so
        // the notice uses SystemLine's look.
        if (chat.readOnly) SystemLine(UiMessage("", L("This meeting has ended; its chat can only be read."), mine = false, at = 0L))
        else ChatComposer(chat, isGroup)
    }
}

@Composable
private fun ChatComposer(chat: ChatTarget, isGroup: Boolean) {
    var text by remember { mutableStateOf("") }
    var attach by remember { mutableStateOf(false) }
    val editing = UiState.editing
    val reply = UiState.replyDraft
    // Entering edit mode copies the message text into the field. Because the effect is keyed on
    // editing, picking another message reloads the text.
    LaunchedEffect(editing) { if (editing != null) text = editing.text }
    // Trims the text and does nothing when it is empty. In edit mode the text is committed as the
    // edit; otherwise it is sent and any reply draft is dropped. The field is cleared in both
    // cases.
    fun send() {
        val t = text.trim()
        if (t.isEmpty()) return
        if (editing != null) UiState.commitEdit(t) else { UiState.send(chat.key, t); UiState.cancelReply() }
        text = ""
    }
    // The reply banner names "yourself" for my own message, otherwise the sender, and falls back
    // to the chat name when the sender is null.
    if (reply != null) DraftBanner(L("Reply to {0}", if (reply.mine) L("yourself") else reply.senderName ?: chat.name), reply.text) { UiState.cancelReply() }
    // Cancelling an edit also empties the field, so the edited text is not sent as a new message.
    if (editing != null) DraftBanner(L("Edit message"), editing.text) { UiState.editing = null; text = "" }
    Row(Modifier.fillMaxWidth().background(Brand.surfaceDeep).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box {
            HeaderButton(Icons.Filled.AttachFile, L("Attach")) { attach = true }
            DropdownMenu(attach, { attach = false }) {
                // Each entry closes the menu and then opens the dialog it returns. A null result
                // opens nothing, as when no file was chosen.
                @Composable fun pick(label: String, open: () -> Dialog?) = DropdownMenuItem({ Text(label) }, { attach = false; open()?.let { UiState.dialog = it } })
                pick(L("Photo or file")) {
                    // Media.chooseOpenFiles picks the files, and the send confirmation opens only
                    // when at least one file is chosen.
                    Media.chooseOpenFiles(L("Send to {0}", chat.name)).takeIf { it.isNotEmpty() }?.let { Dialog.ConfirmSend(chat.key, chat.name, it) }
                }
                pick(L("Camera")) { Dialog.Camera }
                pick(L("Voice message")) { Dialog.Voice }
                pick(L("Location")) { Dialog.SendLocation(chat.key, chat.name) }
                pick(L("Poll")) { Dialog.CreatePoll(isGroup) }
            }
        }
        // Enter is consumed on both key down and key up, so the field never gets a bare newline.
        // Only key down sends, which keeps one press from sending twice. Shift+Enter passes
        // through.
        BasicTextField(
            text, { text = it },
            Modifier.weight(1f).padding(horizontal = 8.dp).clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.08f))
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .onPreviewKeyEvent { e ->
                    // Enter sends; Shift+Enter starts a new line.
                    if (e.key == Key.Enter && !e.isShiftPressed) { if (e.type == KeyEventType.KeyDown) send(); true } else false
                },
            textStyle = TextStyle(color = Color.White, fontSize = 15.sp), cursorBrush = SolidColor(SurfaceInk.caret(Brand.orange)), maxLines = 6,
            decorationBox = { inner ->
                Box {
                    // The placeholder shows only while the field is empty, drawn under the field's
                    // own content.
                    if (text.isEmpty()) Text(L("Message"), color = Color.White.copy(alpha = 0.4f), fontSize = 15.sp)
                    inner()
                }
            },
        )
        // Sends with the same rules as Enter: it trims the text, skips empty input, and commits an
        // edit in edit mode.
        HeaderButton(Icons.AutoMirrored.Filled.Send, L("Send")) { send() }
    }
}
