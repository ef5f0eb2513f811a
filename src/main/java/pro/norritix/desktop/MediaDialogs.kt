package pro.norritix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.norritix.shared.L
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

/** Photos are sent as JPEG, at most this many pixels on the longer side. */
private const val PHOTO_SIDE = 1600

/**
 * Sends [files] to each chat in [targets]: pictures as photos, MP4 videos as videos (with a cover
 * frame), anything else as a document. The caption goes with the first file.
 */
internal suspend fun sendFiles(targets: List<String>, files: List<File>, caption: String) = withContext(Dispatchers.IO) {
    var text = caption
    for (f in files) {
        val img = if (f.extension.lowercase() in imageExtensions) runCatching { ImageIO.read(f) }.getOrNull() else null
        val cover = if (img == null && ProfileVideo.isVideo(f)) ProfileVideo.poster(f, 0.5) else null
        val b64 = { Base64.getEncoder().encodeToString(f.readBytes()) }
        when {
            img != null -> UiState.shareImage(targets, Media.toNorritixJpegBase64(img, PHOTO_SIDE, 0.85f), text)
            cover != null -> UiState.shareVideo(targets, b64(), Media.toNorritixJpegBase64(cover, 640, 0.7f), text)
            else -> UiState.shareDocument(targets, b64(), f.name, f.length().toInt(), text)
        }
        text = ""
    }
}

/** Names (and sizes) of the files about to be sent. */
@Composable
private fun FileList(files: List<File>) {
    Column(Modifier.fillMaxWidth().heightIn(max = 160.dp).verticalScroll(rememberScrollState())) {
        for (f in files) Text("${f.name}  ·  ${(f.length() + 1023) / 1024} KB", color = Color.White, fontSize = 14.sp)
    }
}

/** Preview of a pending photo or files for the chat [Dialog.ConfirmSend.key], with a caption. */
@Composable
fun ConfirmSendDialog(d: Dialog.ConfirmSend, onClose: () -> Unit) {
    var caption by remember { mutableStateOf(d.initialText) }
    val scope = rememberCoroutineScope()
    val preview = remember(d) { d.image?.toComposeImageBitmap() }
    ModalPanel(L("Send to {0}", d.name), 520, onClose = onClose) {
        if (preview != null) {
            Image(preview, null, Modifier.fillMaxWidth().heightIn(max = 320.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Fit)
        }
        FileList(d.files)
        Spacer(Modifier.height(12.dp))
        PanelField(caption, { caption = it }, L("Add a caption"))
        Spacer(Modifier.height(12.dp))
        PanelButton(L("Send"), enabled = d.image != null || d.files.isNotEmpty()) {
            val image = d.image
            val text = caption
            onClose()
            scope.launch {
                if (image != null) {
                    val b64 = withContext(Dispatchers.IO) { Media.toNorritixJpegBase64(image, PHOTO_SIDE, 0.85f) }
                    UiState.sendImagesTo(d.key, listOf(b64), text)
                }
                sendFiles(listOf(d.key), d.files, if (image != null) "" else text)
                d.onSent()
            }
        }
    }
}

/** Files dropped on (or sent to) the app: pick the chats they go to. */
@Composable
fun ShareFilesDialog(d: Dialog.ShareFiles, onClose: () -> Unit) {
    val picked = remember { mutableStateListOf<String>() }
    var caption by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    ModalPanel(L("Share"), 480, onClose = onClose) {
        FileList(d.files)
        Spacer(Modifier.height(10.dp))
        PickList(pickTargets(), picked)
        Spacer(Modifier.height(10.dp))
        PanelField(caption, { caption = it }, L("Add a caption"))
        Spacer(Modifier.height(12.dp))
        PanelButton(L("Send"), enabled = picked.isNotEmpty() && d.files.isNotEmpty()) {
            val targets = picked.toList()
            val text = caption
            onClose()
            scope.launch { sendFiles(targets, d.files, text) }
        }
    }
}

/** Live camera picture with a shutter; [onPhoto] gets the frame shown when it is pressed. */
@Composable
private fun CameraPanel(onClose: () -> Unit, onPhoto: (BufferedImage) -> Unit) {
    var opened by remember { mutableStateOf<Boolean?>(null) }
    var latest by remember { mutableStateOf<BufferedImage?>(null) }
    var shown by remember { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(Unit) {
        val cam = Camera()
        try {
            opened = withContext(Dispatchers.IO) { cam.start() }
            while (opened == true) {
                cam.latest?.let { latest = it; shown = it.toComposeImageBitmap() }
                delay(50)
            }
        } finally {
            withContext(NonCancellable + Dispatchers.IO) { cam.stop() }
        }
    }
    ModalPanel(L("Camera"), 640, onClose = onClose) {
        Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(12.dp)).background(Color.Black), Alignment.Center) {
            val s = shown
            when {
                opened == false -> PanelNote(L("No camera found"))
                s == null -> PanelNote(L("Starting the camera…"))
                else -> Image(s, null, Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
            }
        }
        Spacer(Modifier.height(12.dp))
        PanelButton(L("Take photo"), enabled = latest != null) {
            val img = latest ?: return@PanelButton
            onClose()
            onPhoto(img)
        }
    }
}

/** Camera photo for the open chat. */
@Composable
fun CameraDialog(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    CameraPanel(onClose) { img ->
        scope.launch {
            val b64 = withContext(Dispatchers.IO) { Media.toNorritixJpegBase64(img, PHOTO_SIDE, 0.85f) }
            UiState.sendImages(listOf(b64))
        }
    }
}

/** Camera photo handed to whoever asked ([Dialog.CameraFor.onPhoto]). */
@Composable
fun CameraForDialog(d: Dialog.CameraFor, onClose: () -> Unit) = CameraPanel(onClose, d.onPhoto)

/** Is there a microphone line (16 kHz, 16-bit mono) to record from? */
fun microphoneAvailable(): Boolean = runCatching {
    AudioSystem.isLineSupported(DataLine.Info(TargetDataLine::class.java, AudioFormat(16_000f, 16, 1, true, false)))
}.getOrDefault(false)

/**
 * Voice message. Recording and encoding come with a later version, so the record button stays
 * disabled; the note says whether a microphone is there at all.
 */
@Composable
fun VoiceDialog(onClose: () -> Unit) {
    val mic = remember { microphoneAvailable() }
    ModalPanel(L("Voice message"), 420, onClose = onClose) {
        Icon(Icons.Filled.Mic, null, Modifier.size(56.dp).align(Alignment.CenterHorizontally), tint = Color.White.copy(alpha = 0.5f))
        Spacer(Modifier.height(10.dp))
        PanelNote(if (mic) L("Recording voice messages is not available in this version.") else L("No microphone is available on this computer."))
        Spacer(Modifier.height(12.dp))
        PanelButton(L("Record"), enabled = false) {}
    }
}
