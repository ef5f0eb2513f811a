/*
 * Lets me edit my own profile. ProfileEditor keeps the last saved name, about text and photo,
 * edits copies of them, and enables Save only when the trimmed edit differs from what was saved.
 * The About grid shows my photo in slot 0 and the gallery items, loaded from the server at start,
 * in slots 1–5. While a drag is under way the grid shows a working order; the drag commits a
 * permutation through onReorder, which reorders items and saves the new order on the server.
 * AddTile and PhotoChoices take new images from the camera dialog or a file as JPEG; uploads set a
 * shared busy flag, so the Add tile shows a spinner and ignores clicks.
 */
package pro.norritix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.norritix.shared.DeviceSync
import pro.norritix.shared.Identity
import pro.norritix.shared.L
import pro.norritix.shared.SouverainsApi

/**
 * Short name for the holder of the editor's fixed composable lambdas, which Singleton runs.
 */
private typealias Singletons = ComposableSingletonsProfileEditor

/** Runs one of the editor's fixed composable lambdas. */
@Composable
private fun Singleton(lambda: (Composer, Int) -> Unit) = lambda(currentComposer, 0)

/**
 * My own profile (settings screen): name, about text, photo and up to five About images or videos.
 * Tiles 1–5 reorder by dragging. Saving stores the profile in [Identity], publishes it and tells my
 * other devices; the preview shows it as friends see it.
 */
@Composable
fun ProfileEditor(modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val me = Identity.norritixId()
    // The last saved name, about text and photo; Save compares the edited values against this.
    var saved by remember { mutableStateOf(Triple(Identity.name(), Identity.aboutMe(), Identity.imageBase64())) }
    var name by remember { mutableStateOf(saved.first) }
    var about by remember { mutableStateOf(saved.second) }
    // A MutableState passed down so the photo tile can replace the photo.
    val photo = remember { mutableStateOf(saved.third) }
    // The About items, filled from the server once my id is known.
    val items = remember { mutableStateListOf<AboutItem>() }
    val busy = remember { mutableStateOf(false) }
    // Skipped while my id is empty; otherwise fetches my own gallery as seen by me.
    LaunchedEffect(me) {
        if (me.isEmpty()) return@LaunchedEffect
        val gallery = SouverainsApi.norritixImages(me, me)
        // isVideo may be shorter than images; a missing flag counts as a picture.
        items.clear(); items.addAll(gallery.images.mapIndexed { i, u -> AboutItem(u, gallery.isVideo.getOrElse(i) { false }) })
    }
    // Name and about are trimmed before comparing; the photo is compared as it is.
    val edited = Triple(name.trim(), about.trim(), photo.value)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The name is cut to 40 characters and the about text to 256 as they are typed.
        PanelField(name, { name = it.take(40) }, L("Your name"))
        PanelField(about, { about = it.take(256) }, L("About you"))
        Text(L("About me in images"), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
        AboutTiles(me, photo, items, busy, scope)
        // Needs a non-empty trimmed name and a change from saved. Adding only a trailing space
        // changes nothing after trimming, so Save stays off.
        PanelButton(L("Save profile"), enabled = edited.first.isNotEmpty() && edited != saved) {
            // Stored locally and recorded as saved before the network call, so a failed publish
            // still leaves Save disabled, and the toast tells me so.
            Identity.setProfile(edited.first, edited.second, edited.third)
            saved = edited
            scope.launch {
                SouverainsApi.publishProfile(me, edited.first, edited.second, edited.third, Identity.publicKey())
                    .onSuccess { DeviceSync.send("profile"); UiState.showToast(L("Profile saved")) }
                    .onFailure { UiState.showToast(L("Saved here; the server could not be reached")) }
            }
        }
        PanelButton(L("Preview my profile")) { UiState.dialog = Dialog.ProfilePreview }
    }
}

/** The 3×2 About grid: my photo in tile 0, the About items after it, then an Add tile and free slots. */
@Composable
private fun AboutTiles(me: String, photo: MutableState<String?>, items: SnapshotStateList<AboutItem>, busy: MutableState<Boolean>, scope: CoroutineScope) {
    val tile = 96.dp
    val gap = 10.dp
    val tilePx = with(LocalDensity.current) { tile.toPx() }
    // Pixel sizes for the drag handler: one tile, and the distance from one tile to the next.
    val stepPx = with(LocalDensity.current) { (tile + gap).toPx() }
    // Working order shown during a drag and filled by the drag handler.
    val order = remember { mutableStateListOf<AboutItem>() }
    val dragging = remember { mutableStateOf<Int?>(null) }
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    val dragStart = remember { mutableStateOf<List<AboutItem>>(emptyList()) }
    // During a drag the grid draws order; otherwise it draws items.
    val shown = if (dragging.value != null) order.toList() else items.toList()
    // The items as they were in this composition. The permutation passed to onReorder indexes into
    // it, so perm [1, 0, 2] swaps the first two items.
    val snapshot = items.toList()
    val onReorder: (List<Int>) -> Unit = { perm ->
        val now = perm.map { snapshot[it] }
        items.clear(); items.addAll(now)
        scope.launch { saveImageOrder(me, perm) }
    }
    // Maps a slot to column slot % 3 and row slot / 3; slot 4 gives column 1, row 1, an offset of
    // (tile + gap, tile + gap).
    fun at(slot: Int) = Modifier.offset(tile * (slot % 3) + gap * (slot % 3), tile * (slot / 3) + gap * (slot / 3))
    // Exactly three columns and two rows, with gaps only between tiles.
    Box(Modifier.size(tile * 3 + gap * 2, tile * 2 + gap)) {
        Box(at(0)) { MyPhotoTile(photo, tile) }
        shown.forEachIndexed { i, item ->
            val slot = i + 1
            // Keyed by item, so a tile keeps its decoded image and state when it moves to another
            // slot.
            key(item) {
                val img = rememberBase64Image(item.imageBase64)
                // Only the tile being dragged follows the pointer offset.
                val lift = if (dragging.value == slot) dragOffset.value else Offset.Zero
                Box(at(slot).offset { IntOffset(lift.x.roundToInt(), lift.y.roundToInt()) }) {
                    ProfileTileShell(tile, Modifier
                        .pointerInput(snapshot, AboutTilesDragHandler(slot, snapshot, order, dragging, dragOffset, dragStart,
                            onReorder, tilePx, stepPx, stepPx, snapshot.size))
                        .plainClickable {
                            // Videos play by their index i in the list shown; pictures open full
                            // size.
                            if (item.isVideo) scope.launch { playProfileVideo(me, i) }
                            else UiState.dialog = Dialog.ViewImage(item.imageBase64)
                        }) {
                        if (img != null) Image(img, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        if (item.isVideo) Singleton(Singletons.playIcon)
                    }
                }
            }
        }
        // Fills the remaining slots up to slot 5: the first free slot is the Add tile and the rest
        // are placeholders. With five items the range is empty and nothing is drawn.
        for (slot in shown.size + 1 until 6) Box(at(slot)) {
            if (slot == shown.size + 1) AddTile(me, items, busy, scope, tile)
            else ProfileTileShell(tile) { Singleton(Singletons.reservedImageText) }
        }
    }
}

/** Tile 0: my photo; a click offers to take or choose a new one. */
@Composable
private fun MyPhotoTile(photo: MutableState<String?>, size: androidx.compose.ui.unit.Dp) {
    var menu by remember { mutableStateOf(false) }
    Box {
        ProfileTileShell(size, Modifier.plainClickable { menu = true }) { AvatarThumb(size.value.toInt(), b64 = photo.value) }
        DropdownMenu(menu, { menu = false }) {
            // A new photo changes only the edited state; Save must still be pressed.
            PhotoChoices(onDone = { menu = false }) { photo.value = it }
        }
    }
}

/** The free tile after the About items: a click offers a photo or a video; a spinner while uploading. */
@Composable
private fun AddTile(me: String, items: SnapshotStateList<AboutItem>, busy: MutableState<Boolean>, scope: CoroutineScope, size: androidx.compose.ui.unit.Dp) {
    var menu by remember { mutableStateOf(false) }
    // busy stays set for the whole upload and is cleared in finally, even on failure or
    // cancellation.
    fun upload(block: suspend () -> Unit) = scope.launch { busy.value = true; try { block() } finally { busy.value = false } }
    Box {
        // Clicks are ignored while busy.
        ProfileTileShell(size, Modifier.plainClickable(!busy.value) { menu = true }) {
            Singleton(if (busy.value) Singletons.busySpinner else Singletons.addPhotoIcon)
        }
        DropdownMenu(menu, { menu = false }) {
            PhotoChoices(onDone = { menu = false }) { b64 ->
                upload {
                    // The item is added to the grid only after the server accepts the image.
                    SouverainsApi.addProfileImage(me, b64)
                        .onSuccess { items.add(AboutItem(b64, false)); DeviceSync.send("profile") }
                        .onFailure { UiState.showToast(L("Couldn't add the image")) }
                }
            }
            DropdownMenuItem(
                text = { Singleton(Singletons.chooseVideoText) }, leadingIcon = { Singleton(Singletons.playIcon) },
                onClick = {
                    menu = false
                    val f = Media.chooseOpenFiles(L("Choose a video")).firstOrNull() ?: return@DropdownMenuItem
                    upload {
                        // The video is prepared on IO. A null result is a failure, shown with err
                        // or a generic message.
                        val (prepared, err) = withContext(Dispatchers.IO) { prepareChosenVideo(f) }
                        if (prepared == null) { UiState.showToast(err ?: L("Couldn't process that video")); return@upload }
                        // items.size is passed as the new video's position, after the existing
                        // items; the grid shows its cover image.
                        addChosenVideo(me, prepared, false, items.size, items)
                            .onSuccess { items.add(AboutItem(prepared.coverBase64, true)); DeviceSync.send("profile") }
                            .onFailure { UiState.showToast(L("Couldn't add the video")) }
                    }
                },
            )
        }
    }
}

/** "Take a photo" (camera) and "Choose a photo…" (file); [onPhoto] gets the JPEG as base64. */
@Composable
private fun PhotoChoices(onDone: () -> Unit, onPhoto: (String) -> Unit) {
    // Camera photo: the dialog's callback re-encodes the frame as JPEG at 640 px and quality 0.8.
    DropdownMenuItem(
        text = { Singleton(Singletons.takePhotoText) }, leadingIcon = { Singleton(Singletons.photoCameraIcon) },
        onClick = { onDone(); UiState.dialog = Dialog.CameraFor { img -> onPhoto(Media.toNorritixJpegBase64(img, 640, 0.8f)) } },
    )
    // File photo: onDone closes the menu before the file chooser opens, and a cancelled choice
    // does nothing.
    DropdownMenuItem(
        text = { Singleton(Singletons.choosePhotoText) }, leadingIcon = { Singleton(Singletons.addIcon) },
        onClick = {
            onDone()
            val f = Media.chooseOpenFiles(L("Choose a photo")).firstOrNull() ?: return@DropdownMenuItem
            readImage(f)?.let { onPhoto(Media.toNorritixJpegBase64(it, 640, 0.8f)) } ?: UiState.showToast(L("Couldn't read that image"))
        },
    )
}

/**
 * Any read error gives null; ImageIO.read also returns null for a format it has no reader for.
 */
private fun readImage(f: File) = runCatching { ImageIO.read(f) }.getOrNull()
