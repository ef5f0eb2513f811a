package pro.norritix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.norritix.shared.FriendManager
import pro.norritix.shared.L

// Header column: the chrome line with the peer's palette, then the mute bell.
@Composable
private fun ProfileHeader(norritixId: String, peerPal: SystemPalette) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OnChromeLine { PeerChrome(peerPal) }
        MuteBell(norritixId, Color.White)
    }
}

// Opens the given photo in the viewer.
private fun viewPhoto(base64: String, viewing: MutableState<String>) {
    viewing.value = base64
}

// Starts renaming with the current name as the initial text.
private fun startRenaming(
    name: MutableState<String>,
    renameText: MutableState<String>,
    renaming: MutableState<Boolean>,
) {
    renameText.value = name.value
    renaming.value = true
}

// Drops the custom friend name and goes back to the account name.
private fun resetName(accountName: String, norritixId: String, name: MutableState<String>) {
    name.value = accountName
    FriendManager.setFriendName(norritixId, "")
}

// Rename text is capped at 40 characters.
private fun updateRenameText(renameText: MutableState<String>, text: String) {
    // Longer input, including pasted text, is cut rather than rejected.
    renameText.value = text.take(40)
}

// Saves the rename; a name equal to the account name clears the custom name.
private fun saveRename(
    accountName: String,
    norritixId: String,
    renameText: MutableState<String>,
    name: MutableState<String>,
    renaming: MutableState<Boolean>,
) {
    // Trimmed so that "Ana " counts as equal to the account name.
    val v = renameText.value.trim()
    // Empty or unchanged text falls back to the account name. If the account name is empty too,
    // the current name is kept. Example: account "Ana", text " Bob " gives "Bob"; text "" or "Ana"
    // gives "Ana".
    name.value = if (v.isNotEmpty() && v != accountName) v
    else accountName.ifEmpty { name.value }
    // An empty stored name means no custom name, as in resetName. Empty text also stores "", so
    // saving a blank field resets the name.
    FriendManager.setFriendName(norritixId, if (v == accountName) "" else v)
    renaming.value = false
}

@Composable
private fun VideoCallButton(onClose: () -> Unit, norritixId: String, name: MutableState<String>) {
    ProfileActionButton(Icons.Filled.Videocam, L("Video call")) {
        onClose()
        // The name is read at click time, so a rename made earlier in the dialog is used.
        UiState.startCall(norritixId, name.value, true)
    }
}

@Composable
private fun AudioCallButton(onClose: () -> Unit, norritixId: String, name: MutableState<String>) {
    ProfileActionButton(Icons.Filled.Call, L("Audio call")) {
        onClose()
        UiState.startCall(norritixId, name.value, false)
    }
}

// Tile content: the cropped picture, with a play icon over videos.
@Composable
private fun PhotoTileContent(img: ImageBitmap?, item: AboutItem) {
    // With no decoded image the tile stays blank, but a video still gets its play icon.
    if (img != null) {
        Image(img, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
    if (item.isVideo) {
        Icon(Icons.Filled.PlayCircle, L("Play"), Modifier.size(34.dp), tint = Color.White)
    }
}

// One photo tile; videos are opened in a coroutine, pictures in the viewer.
@Composable
private fun PhotoTile(
    photos: List<AboutItem>,
    scope: CoroutineScope,
    norritixId: String,
    image: MutableState<ImageBitmap?>,
    viewing: MutableState<String>,
    i: Int,
    size: Dp,
) {
    val item = photos[i]
    val img = rememberBase64Image(item.imageBase64)
    ProfileTileShell(
        size,
        Modifier.plainClickable {
            if (item.isVideo) {
                // The frame is loaded in the scope, not in the click handler. It shows once image
                // is set.
                scope.launch {
                    // The frame is looked up by position, so i must match this item's position in
                    // the list the video index refers to.
                    image.value = UiState.aboutVideoFrame(norritixId, i)
                }
            } else {
                viewing.value = item.imageBase64
            }
        }
    ) { PhotoTileContent(img, item) }
}
