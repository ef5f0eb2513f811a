/*
 * Maps each open dialog value to the panel that draws it, and supplies the modal panels for adding
 * people, adding to calls, inviting, polls, forwarding, reactions, and viewing long text or
 * pictures. DialogHost builds one close lambda, and every panel calls it when it finishes; the
 * panels act through UiState, ChatManager or SouverainsApi. The add-to-call and forward panels
 * share pickTargets and PickList: pickTargets builds the candidates from UiState.friends and
 * UiState.groups, and PickList shows them and toggles keys in a list the caller owns.
 */
package pro.norritix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pro.norritix.shared.ChatManager
import pro.norritix.shared.Identity
import pro.norritix.shared.L
import pro.norritix.shared.SouverainsApi
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Shows [dialog]; closing it (if it is still the open one) sets `UiState.dialog` to null. */
@Composable
fun DialogHost(dialog: Dialog) {
    // The identity check (===) means a late close from a dialog that another dialog has already
    // replaced leaves the newer one open.
    val close = { if (UiState.dialog === dialog) UiState.dialog = null }
    when (dialog) {
        Dialog.AddByCode -> AddByCodeDialog(close)
        is Dialog.AddToCall -> AddToCallDialog(dialog, close)
        Dialog.DefaultSystem -> DefaultSystemDialog(close)
        Dialog.Invite -> InviteDialog(close)
        Dialog.CreateGroup -> CreateGroupDialog(close)
        is Dialog.Profile -> ProfileDialog(dialog.norritixId, dialog.fromChat, close)
        is Dialog.Unfriend -> UnfriendDialog(dialog, close)
        is Dialog.GroupProfile -> GroupProfileDialog(dialog.groupId, dialog.fromChat, close, dialog.fromHistory)
        is Dialog.CreateMeeting -> CreateMeetingDialog(dialog.prefill, close)
        is Dialog.CreatePoll -> CreatePollDialog(dialog, close)
        is Dialog.Forward -> ForwardDialog(dialog, close)
        is Dialog.ConfirmSend -> ConfirmSendDialog(dialog, close)
        is Dialog.Reactions -> ReactionsDialog(dialog, close)
        is Dialog.ShareFiles -> ShareFilesDialog(dialog, close)
        Dialog.Camera -> CameraDialog(close)
        Dialog.Voice -> VoiceDialog(close)
        is Dialog.SendLocation -> LocationShareDialog(dialog, close)
        is Dialog.CameraFor -> CameraForDialog(dialog, close)
        is Dialog.FullText -> FullTextDialog(dialog, close)
        is Dialog.ViewImage -> ViewImageDialog(dialog, close)
        Dialog.Systems -> SystemsDialog(close)
        // The preview reuses the profile panel with my own id, fromChat false and preview = true.
        Dialog.ProfilePreview -> ProfileDialog(Identity.norritixId(), false, close, preview = true)
    }
}

/** Plain note line of the panels. */
@Composable
internal fun PanelNote(text: String, color: Color = Color.White.copy(alpha = 0.6f)) {
    // The default colour is white at 60% alpha; callers pass PaletteRed for error lines.
    Text(text, color = color, fontSize = 13.sp)
}

/** A conversation someone can pick: a friend (key = id) or a group (key = group key). */
internal data class PickTarget(val key: String, val name: String, val group: Boolean, val photo: String?)

/** Friends whose friendship is accepted, then (unless [friendsOnly]) groups; [exclude] keys left out. */
internal fun pickTargets(friendsOnly: Boolean = false, exclude: Set<String> = emptySet()): List<PickTarget> =
    (UiState.friends.filter { it.active }.map { PickTarget(it.id, it.name, false, it.photo) } +
        if (friendsOnly) emptyList() else UiState.groups.map { PickTarget(it.key, it.name, true, it.imageBase64) })
        .filter { it.key !in exclude }

/** Tick list of [targets]; [picked] holds the chosen keys. */
@Composable
internal fun PickList(targets: List<PickTarget>, picked: SnapshotStateList<String>) {
    // An empty list shows a note and returns early, so no LazyColumn is built.
    if (targets.isEmpty()) { PanelNote(L("No chats to choose from")); return }
    // The 320dp height cap makes long lists scroll inside the panel instead of stretching it.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
        // Keys must be unique across friends and groups, because LazyColumn rejects duplicate item
        // keys.
        items(targets, key = { it.key }) { t ->
            val on = t.key in picked
            // A click removes the key if it is already picked and otherwise appends it, so picked
            // keeps the order in which items were first chosen.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(if (on) Color.White.copy(alpha = 0.10f) else Color.Transparent)
                    .plainClickable { if (on) picked.remove(t.key) else picked.add(t.key) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AvatarThumb(32, group = t.group, b64 = t.photo)
                Spacer(Modifier.width(10.dp))
                Text(t.name, Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
                if (on) Icon(Icons.Filled.Check, null, Modifier.size(18.dp), tint = PaletteAccent)
            }
        }
    }
}

/** Start a chat with someone by their Norritix id; unknown people get a chat (friend) request. */
@Composable
fun AddByCodeDialog(onClose: () -> Unit) {
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    ModalPanel(L("Add by code"), 460, onClose = onClose) {
        PanelNote(L("Enter the Norritix id of the person you want to chat with."))
        Spacer(Modifier.height(10.dp))
        // Editing the code clears any earlier error message.
        PanelField(code, { code = it; error = "" }, L("Norritix id"))
        if (error.isNotEmpty()) { Spacer(Modifier.height(6.dp)); PanelNote(error, PaletteRed) }
        Spacer(Modifier.height(12.dp))
        val id = code.trim()
        // The button stays disabled while a lookup runs, which stops a second request from
        // starting.
        PanelButton(L("Add"), enabled = id.isNotEmpty() && !busy) {
            // Entering your own id is rejected locally, without a server call.
            if (id == Identity.norritixId()) { error = L("That is your own id"); return@PanelButton }
            busy = true
            // The coroutine runs in the panel's remembered scope.
            scope.launch {
                // The name comes from the person's published profile; an unknown id is an error.
                val p = SouverainsApi.getNorritix(id, Identity.norritixId()).getOrNull()
                // busy is reset before the result is checked, so the button is enabled again after
                // a failed lookup too.
                busy = false
                if (p == null) { error = L("No one was found with this id"); return@launch }
                // The panel closes before the chat starts. The chat is started with the profile's
                // uuid and accountName, not with the typed text.
                onClose()
                ChatManager.startChat(p.uuid, p.accountName)
            }
        }
    }
}

/** Add friends (those not already in the call) to the running call. */
@Composable
fun AddToCallDialog(d: Dialog.AddToCall, onClose: () -> Unit) {
    val picked = remember { mutableStateListOf<String>() }
    ModalPanel(L("Add to call"), 460, onClose = onClose) {
        // Only friends are offered, and the keys in d.exclude (those already in the call) are
        // removed.
        PickList(pickTargets(friendsOnly = true, exclude = d.exclude), picked)
        Spacer(Modifier.height(12.dp))
        PanelButton(L("Add"), enabled = picked.isNotEmpty()) {
            // toList copies the picked keys into a plain list before the panel closes.
            UiState.addToCall(picked.toList())
            onClose()
        }
    }
}

/** Invite someone to Norritix: my id and its QR code, to share. */
@Composable
fun InviteDialog(onClose: () -> Unit) {
    // The id is read once when the panel is first composed.
    val id = remember { Identity.norritixId() }
    ModalPanel(L("Invite"), 420, onClose = onClose) {
        // Without an id, only a note is shown and the rest of the panel content is skipped.
        if (id.isEmpty()) { PanelNote(L("Link this computer first to get your Norritix id.")); return@ModalPanel }
        PanelNote(L("Others can add you with this id or by scanning the code."))
        Spacer(Modifier.height(12.dp))
        // The QR bitmap is built again only when the id changes.
        val qr = remember(id) { qrBitmap(id) }
        Image(qr, L("QR code"), Modifier.size(220.dp).align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(12.dp))
        SelectionContainer { Text(id, color = Color.White, fontSize = 14.sp) }
        Spacer(Modifier.height(12.dp))
        PanelButton(L("Copy")) {
            // Any exception from the system clipboard becomes the "Could not copy" toast instead
            // of propagating.
            val ok = runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(id), null) }.isSuccess
            UiState.showToast(if (ok) L("Copied") else L("Could not copy"))
        }
    }
}

/**
 * New poll: a question and its options. The engine has no poll message, so the poll goes to the open
 * chat as a plain text message (the question, then the options numbered).
 */
@Composable
fun CreatePollDialog(d: Dialog.CreatePoll, onClose: () -> Unit) {
    var question by remember { mutableStateOf("") }
    // The panel starts with two empty options, the minimum a poll needs before Send is enabled.
    val options = remember { mutableStateListOf("", "") }
    // The open chat is read when the panel is composed; while it is null, Send stays disabled.
    val chat = UiState.activeChat
    ModalPanel(L("New poll"), 480, onClose = onClose) {
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            PanelField(question, { question = it }, L("Question"))
            options.forEachIndexed { i, o ->
                Spacer(Modifier.height(8.dp))
                // Each field writes back to its own index in options; labels count from 1.
                PanelField(o, { options[i] = it }, L("Option {0}", i + 1))
            }
        }
        Spacer(Modifier.height(8.dp))
        // The "Add option" link disappears once there are 10 option fields.
        if (options.size < 10) Text(L("Add option"), Modifier.plainClickable { options.add("") }, color = PaletteAccent, fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        // The recipient line shows the chat name; when no chat is open, d.groupSend picks the
        // fallback wording.
        PanelNote(L("To {0}", chat?.name ?: if (d.groupSend) L("this group") else L("this chat")))
        Spacer(Modifier.height(10.dp))
        // Only trimmed, non-empty options count. For example, "Yes", " " and "No " give ["Yes",
        // "No"], which is enough to send.
        val filled = options.map { it.trim() }.filter { it.isNotEmpty() }
        PanelButton(L("Send"), enabled = chat != null && question.isNotBlank() && filled.size >= 2) {
            // Numbering uses the filtered list, so blank fields leave no gaps. For example,
            // question " Lunch? " with Yes and No gives "📊 Lunch?\n1. Yes\n2. No".
            val text = "📊 " + question.trim() + "\n" + filled.mapIndexed { i, o -> "${i + 1}. $o" }.joinToString("\n")
            // chat!! cannot fail here, because the button is enabled only when chat is not null.
            UiState.send(chat!!.key, text)
            onClose()
        }
    }
}

/** Forward a message to chosen chats, with an optional added message. */
@Composable
fun ForwardDialog(d: Dialog.Forward, onClose: () -> Unit) {
    val picked = remember { mutableStateListOf<String>() }
    var added by remember { mutableStateOf("") }
    ModalPanel(L("Forward"), 460, onClose = onClose) {
        // Both friends and groups are offered as targets.
        PickList(pickTargets(), picked)
        Spacer(Modifier.height(10.dp))
        PanelField(added, { added = it }, L("Add a message"))
        Spacer(Modifier.height(12.dp))
        PanelButton(L("Forward"), enabled = picked.isNotEmpty()) {
            // The added text is passed as it is, even when it is empty.
            UiState.forward(d.message, picked.toList(), added)
            onClose()
        }
    }
}

/** The reactions a message can get. */
val reactionEmojis = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** Pick a reaction for the message [Dialog.Reactions.messageId] of the open chat. */
@Composable
fun ReactionsDialog(d: Dialog.Reactions, onClose: () -> Unit) {
    ModalPanel(L("React"), 380, onClose = onClose) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            for (e in reactionEmojis) {
                Text(e, Modifier.clip(RoundedCornerShape(10.dp)).plainClickable {
                    // The message is looked up by id in the chat that is open at click time. If
                    // the chat has changed or the message is gone, no reaction is sent, but the
                    // panel still closes.
                    val m = UiState.activeChat?.let { UiState.messages(it.key) }?.firstOrNull { it.id == d.messageId }
                    if (m != null) UiState.react(m, e)
                    onClose()
                }.padding(8.dp), color = Color.White, fontSize = 28.sp)
            }
        }
    }
}

/** A long text in full, selectable. */
@Composable
fun FullTextDialog(d: Dialog.FullText, onClose: () -> Unit) {
    ModalPanel(L("Message"), 560, onClose = onClose) {
        // The 480dp cap with vertical scrolling keeps long texts inside the panel while staying
        // selectable.
        SelectionContainer(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
            Text(d.text, color = Color.White, fontSize = 15.sp)
        }
    }
}

/** A picture shown large. */
@Composable
fun ViewImageDialog(d: Dialog.ViewImage, onClose: () -> Unit) {
    // Decoded like the chat bubble and the profile tile the picture is opened from.
    val img = rememberBase64Image(d.imageBase64)
    ModalPanel(L("Photo"), 860, true, onClose) {
        // weight(1f) gives the picture the panel's remaining height, and it is centred within that
        // space.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // A null image means the Base64 data could not be decoded, so a note replaces the
            // picture.
            if (img == null) PanelNote(L("This image cannot be shown"))
            else Image(img, null, Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
        }
    }
}
