package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import pro.norritix.shared.L
import pro.norritix.shared.W

// Body of the profile dialog panel: the avatar, the name row with its rename and
// friend actions, the about text, the photo grid and the confirm-to-act sliders.
@Composable
internal fun ColumnScope.profileDialogContent(
    peerSystemName: String,
    peerPal: SystemPalette,
    hasCustomName: Boolean,
    accountName: String,
    preview: Boolean,
    fromChat: Boolean,
    isFriend: Boolean,
    imageState: MutableState<String?>,
    viewingState: MutableState<Boolean>,
    renamingState: MutableState<Boolean>,
    norritixId: String,
    nameState: MutableState<String>,
    renameTextState: MutableState<String>,
    aboutState: MutableState<String>,
    onClose: () -> Unit,
    aboutImagesState: MutableState<AboutImages>,
    scope: CoroutineScope,
    confirmState: MutableState<String?>,
) {
    // The panel is capped at 608 dp tall; any content beyond that scrolls inside it.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 608.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SystemBadge(text = peerSystemName, c = peerPal.base, glow = 0.9f)
        // Full-size avatar (120 content in a ring), click to view when there is an image.
        Box(
            Modifier.padding(top = 6.dp).size(126.dp).clip(CircleShape)
                .border(3.dp, Brush.linearGradient(listOf(peerPal.light, peerPal.base)), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // With no image the click handler is null, so the avatar cannot open the viewer.
            AvatarThumb(size = 120, showRing = false, image = imageState.value, onClick = imageState.value?.let { { viewingState.value = true } })
        }
        // Account username under the (renamed) face, shown when a nickname overrides the name.
        if (hasCustomName) Text(accountName, color = Color.Gray, fontSize = 14.sp)
        // Editable only for friends: tap the name to rename; the restore button
        // appears only when a custom name is set.
        if (!renamingState.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // An empty name shows the localized fallback. Tapping, for friends only, copies
                // the current name into the edit buffer before rename mode opens, so the field
                // starts from what is shown.
                Text(
                    nameState.value.ifEmpty { L("Norritix") }, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                    modifier = Modifier.plainClickable(enabled = isFriend) { renameTextState.value = nameState.value; renamingState.value = true },
                )
                if (isFriend && hasCustomName) {
                    // Restore saves the account name itself as the name, so the name shown goes
                    // back to the account name.
                    Box(
                        Modifier.size(20.dp).clip(CircleShape).background(peerPal.base).plainClickable { persistRename(accountName, norritixId, accountName, nameState) },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.Replay, contentDescription = L("Restore original name"), modifier = Modifier.size(14.dp), tint = SurfaceInk.onTint(peerPal.base)) }
                }
            }
        } else {
            // Rename mode: a text field + Save/Cancel.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                PanelField(renameTextState.value, { renameTextState.value = it }, L("Name for this friend"), modifier = Modifier.weight(1f))
                // Save stores the typed text as is, then leaves rename mode.
                Text(L("Save"), color = SurfaceInk.accent(Brand.orange, Brand.yellow), fontWeight = FontWeight.SemiBold, modifier = Modifier.plainClickable { persistRename(accountName, norritixId, renameTextState.value, nameState); renamingState.value = false })
                // Cancel leaves nameState untouched. The leftover edit text is overwritten the
                // next time rename starts.
                Text(L("Cancel"), color = Color.White.copy(.7f), modifier = Modifier.plainClickable { renamingState.value = false })
            }
        }
        // "Whoami" — plain grey text, no bubble, directly under the name (self-written about).
        if (aboutState.value.isNotEmpty()) Text(aboutState.value, color = Color.White.copy(.6f), fontSize = 19.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 16.dp))
        // Audio/video call + (outside the chat) a chat button under the whoami. Hidden in preview.
        if (!preview) {
            Row(modifier = Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Top) {
                // Each call action closes the dialog first, then starts the call with the name as
                // currently displayed.
                CallButtonPair(
                    onAudio = {
                        onClose(); startCall(norritixId, nameState.value, video = false)
                    },
                    onVideo = {
                        onClose(); startCall(norritixId, nameState.value, video = true)
                    },
                )
                // Chat — only from outside the chat (opens it).
                if (!fromChat) ProfileActionButton(icon = Icons.AutoMirrored.Filled.Message, label = L("Chat")) { onClose(); UiState.openChat(ChatTarget(norritixId, nameState.value)) }
            }
        }
        // The avatar is always treated as a still image, never a video.
        val avatarItem = imageState.value?.let { u: String -> AboutItem(u, false) }
        // The avatar, if any, comes first, so grid index 0 is the avatar and the about images
        // start at index 1. When isVideo is shorter than images, the missing entries count as
        // stills.
        val aboutItems = (listOfNotNull(avatarItem) + (aboutImagesState.value.images.mapIndexed { i, u -> AboutItem(u, aboutImagesState.value.isVideo.getOrElse(i) { false }) }))
        if (aboutItems.isNotEmpty()) {
            Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.Start) {
                Text(L("About me in images"), color = Color.White, fontSize = 16.sp)
                // The grid reports each tile's index and size, and the index reads straight into
                // aboutItems.
                ProfileTileGrid(itemCount = aboutItems.size) { i, size ->
                    AboutTile(aboutItems[i], size, scope, norritixId, imageState, onOpen = { viewingState.value = true })
                }
            }
        }
        // Report + Unfriend rows, hidden in preview.
        if (!preview) {
            // None of these actions run here. They only set confirmState to "clear", "unfriend" or
            // "report", and whatever reads that state carries the action out.
            Spacer(Modifier.height(40.dp))
            // Destructive actions sit behind the confirm-to-act idiom: slide a track
            // to the end to pull the trigger. Unfriend (friends) / Clear (chat);
            // Report stays a quiet text link below.
            if (fromChat) {
                // In a chat, offer clearing the history instead of unfriending.
                SlideToAction(L("Slide to clear your Chat history")) { confirmState.value = "clear" }
            } else if (isFriend) {
                // Names over 11 characters are cut to 11 plus an ellipsis. A 14-character name
                // becomes its first 11 characters followed by "…"; a name of exactly 11 stays as
                // it is.
                val shortName = nameState.value.take(11) + if (nameState.value.length > 11) "…" else ""
                SlideToAction(
                    text = W(L("Slide to unfriend {0}", shortName), L("Slide to remove {0}", shortName)),
                    track = listOf(Brand.orange, Brand.orangeDeep),
                ) { confirmState.value = "unfriend" }
            }
            // Quiet, recessive report row, always offered.
            Row(
                modifier = Modifier.padding(top = 34.dp).plainClickable { confirmState.value = "report" },
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Flag, null, tint = Color.White.copy(.45f), modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                // Weight plus a single line with ellipsis keeps a long name inside the row width
                // instead of wrapping the report link.
                Text(
                    text = L("Report {0}", (nameState.value.ifEmpty { L("this Norritix") })),
                    color = Color.White.copy(.45f), fontSize = 14.sp, modifier = Modifier.weight(1f),
                    maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                )
            }
        }
    }
}
