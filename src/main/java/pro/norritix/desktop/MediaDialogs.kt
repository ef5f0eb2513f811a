/*
 * Handles outgoing media and voice messages. sendFiles sorts files into photos, videos with a
 * cover frame, or documents and hands them to UiState; the dialogs confirm a send, pick share
 * targets, or take a camera photo. VoiceRecorder MP3-encodes microphone PCM on a background thread
 * until finish is called. VoicePlayer decodes a message with decodeMp3 and streams the PCM to a
 * sound line. VoicePlayer.playing is shared Compose state: a player thread runs only while playing
 * holds its own id, so starting another message ends the previous one.
 */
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
import androidx.compose.runtime.DisposableEffect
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
import de.sciss.jump3r.lowlevel.LameEncoder
import de.sciss.jump3r.mp3.MP3Data
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib
import pro.norritix.shared.ChatManager
import pro.norritix.shared.L
import pro.norritix.shared.Log
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread

/**
 * Matched against the lowercased extension; a file with a listed extension that ImageIO cannot
 * read falls through to the video or document branch.
 */
private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

/** Photos are sent as JPEG, at most this many pixels on the longer side. */
private const val PHOTO_SIDE = 1600

/**
 * Sends [files] to each chat in [targets]: pictures as photos, MP4 videos as videos (with a cover
 * frame), anything else as a document. The caption goes with the first file.
 */
internal suspend fun sendFiles(targets: List<String>, files: List<File>, caption: String) = withContext(Dispatchers.IO) {
    // The caption goes only with the first file, because it is reset to empty after each send.
    var text = caption
    for (f in files) {
        val img = if (f.extension.lowercase() in imageExtensions) runCatching { ImageIO.read(f) }.getOrNull() else null
        // Only files that are not readable pictures are checked for video. If poster gives no
        // frame (null), the file is sent as a document.
        val cover = if (img == null && ProfileVideo.isVideo(f)) ProfileVideo.poster(f, 0.5) else null
        // A lambda, so the file is read and encoded only in the video and document branches; the
        // photo branch re-encodes the decoded image instead.
        val b64 = { Base64.getEncoder().encodeToString(f.readBytes()) }
        when {
            // Photos are re-encoded as JPEG at quality 0.85 and at most PHOTO_SIDE on the long
            // side; video covers use 640 and 0.7.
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
        // The size is rounded up to whole KB: 1 byte gives 1 KB, 1024 gives 1 KB, 1025 gives 2 KB,
        // and an empty file gives 0 KB.
        for (f in files) Text("${f.name}  ·  ${(f.length() + 1023) / 1024} KB", color = Color.White, fontSize = 14.sp)
    }
}

/** Preview of a pending photo or files for the chat [Dialog.ConfirmSend.key], with a caption. */
@Composable
fun ConfirmSendDialog(d: Dialog.ConfirmSend, onClose: () -> Unit) {
    var caption by remember { mutableStateOf(d.initialText) }
    val scope = rememberCoroutineScope()
    // Converted once for each dialog value rather than on every recomposition.
    val preview = remember(d) { d.image?.toComposeImageBitmap() }
    ModalPanel(L("Send to {0}", d.name), 520, onClose = onClose) {
        if (preview != null) {
            Image(preview, null, Modifier.fillMaxWidth().heightIn(max = 320.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Fit)
        }
        FileList(d.files)
        Spacer(Modifier.height(12.dp))
        PanelField(caption, { caption = it }, L("Add a caption"))
        Spacer(Modifier.height(12.dp))
        // Enabled when there is a photo or at least one file.
        PanelButton(L("Send"), enabled = d.image != null || d.files.isNotEmpty()) {
            // The image and caption are captured before onClose, so the launched send uses the
            // values shown at the click.
            val image = d.image
            val text = caption
            onClose()
            scope.launch {
                if (image != null) {
                    val b64 = withContext(Dispatchers.IO) { Media.toNorritixJpegBase64(image, PHOTO_SIDE, 0.85f) }
                    UiState.sendImagesTo(d.key, listOf(b64), text)
                }
                // When a photo was sent, the caption already went with it, so the files go without
                // one; otherwise the first file carries it.
                sendFiles(listOf(d.key), d.files, if (image != null) "" else text)
                // onSent runs only after both the photo send and the file sends have returned.
                d.onSent()
            }
        }
    }
}

/** Files dropped on (or sent to) the app: pick the chats they go to. */
@Composable
fun ShareFilesDialog(d: Dialog.ShareFiles, onClose: () -> Unit) {
    // Chat keys picked in the PickList below.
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
        // Needs at least one target and at least one file.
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
    // null while the camera is starting, then the result of cam.start(); false shows "No camera
    // found" and skips the polling loop.
    var opened by remember { mutableStateOf<Boolean?>(null) }
    var latest by remember { mutableStateOf<BufferedImage?>(null) }
    var shown by remember { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(Unit) {
        val cam = Camera()
        try {
            opened = withContext(Dispatchers.IO) { cam.start() }
            // Polls the camera's newest frame about 20 times a second. The condition never turns
            // false inside the loop, so it ends only when the effect is cancelled, that is, when
            // the panel leaves composition.
            while (opened == true) {
                cam.latest?.let { latest = it; shown = it.toComposeImageBitmap() }
                delay(50)
            }
        } finally {
            // NonCancellable lets stop run while the effect is being cancelled; a plain
            // withContext would throw at once in a cancelled coroutine, and stop would never run.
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
        // latest is the raw frame and shown is its bitmap copy; the button needs at least one
        // frame.
        PanelButton(L("Take photo"), enabled = latest != null) {
            // The photo is whatever frame latest held at the click, not a fresh capture.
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
            // Re-encoded off the main thread with the same size and quality as other photos, then
            // sent to the open chat.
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
    // Any exception from the sound system counts as no microphone. The format is 16 kHz, 16-bit,
    // mono, signed, little-endian.
    AudioSystem.isLineSupported(DataLine.Info(TargetDataLine::class.java, AudioFormat(16_000f, 16, 1, true, false)))
}.getOrDefault(false)

/**
 * A voice message being recorded: 16-bit PCM from [input] (the microphone's line, or any stream) is
 * MP3-encoded with jump3r on its own thread as it arrives. [line], when given, is stopped by [finish].
 */
class VoiceRecorder(private val input: AudioInputStream, private val line: TargetDataLine? = null) {
    private val format = input.format
    // 32 kbit/s with VBR off; mono input is encoded as mono, anything else as joint stereo.
    private val encoder = LameEncoder(format, 32, if (format.channels == 1) LameEncoder.CHANNEL_MODE_MONO
        else LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false)
    // Written by the worker until finish joins it, and then by finish itself.
    private val mp3 = ByteArrayOutputStream()
    // Volatile because finish sets it on the caller's thread and the worker reads it.
    @Volatile private var stopped = false
    // PCM bytes encoded so far, written only by the worker and read by seconds. For example, 32000
    // bytes at 16 kHz mono 16-bit (2-byte frames) give 32000 / 2 / 16000 = 1.0 s.
    @Volatile private var bytes = 0L

    /** Seconds recorded so far. */
    val seconds: Double get() = bytes / format.frameSize / format.frameRate.toDouble()

    // Starts as soon as the recorder is constructed, so the input should already be delivering
    // audio.
    private val worker = thread(isDaemon = true, name = "voice-recorder") {
        // About a tenth of a second per chunk, unless the encoder's PCM buffer is smaller; 16 kHz
        // mono gives 2 × 1600 = 3200 bytes.
        val chunk = ByteArray(minOf(encoder.pcmBufferSize, format.frameSize * (format.frameRate / 10).toInt()))
        val out = ByteArray(encoder.mP3BufferSize)
        while (true) {
            // A read error is treated as the end of the stream.
            val n = runCatching { input.read(chunk) }.getOrDefault(-1)
            // Stops at the end of the stream, or at a zero-byte read once finish has set stopped;
            // a zero-byte read before that just loops again.
            if (n < 0 || n == 0 && stopped) break
            // encodeBuffer returns how many MP3 bytes it put into out, and only those are kept.
            mp3.write(out, 0, encoder.encodeBuffer(chunk, 0, n, out))
            bytes += n
        }
    }

    /** Stops recording: the MP3 as base64 and its length in seconds, or null when nothing was heard. */
    fun finish(): Pair<String, Double>? {
        // Order matters: the flag and the line stop first so the worker's reads run out and end,
        // the join waits for it, and only then is the encoder flushed, since the worker uses it
        // until it exits.
        stopped = true
        line?.stop()
        worker.join()
        line?.close()
        val out = ByteArray(encoder.mP3BufferSize)
        // encodeFinish flushes the encoder's remaining frames into the output.
        mp3.write(out, 0, encoder.encodeFinish(out))
        encoder.close()
        // With no PCM bytes at all, the result is null and nothing is sent.
        return if (bytes == 0L) null else Base64.getEncoder().encodeToString(mp3.toByteArray()) to seconds
    }

    companion object {
        /** Starts recording from the microphone: 16 kHz mono if it can, else a 16-bit format it offers. */
        fun fromMicrophone(): VoiceRecorder? = runCatching {
            // Tries 16, 44.1 and 48 kHz, each as mono and then stereo, all 16-bit signed
            // little-endian, and takes the first supported one. If none is supported, first
            // throws, and runCatching turns that into a logged null.
            val f = listOf(16_000f, 44_100f, 48_000f).flatMap { r -> listOf(1, 2).map { AudioFormat(r, 16, it, true, false) } }
                .first { AudioSystem.isLineSupported(DataLine.Info(TargetDataLine::class.java, it)) }
            // The line is opened and started before the recorder is built, so the worker reads
            // live data.
            val line = AudioSystem.getTargetDataLine(f).apply { open(f); start() }
            VoiceRecorder(AudioInputStream(line), line)
        }.onFailure { Log.w("Voice", "microphone: $it") }.getOrNull()
    }
}

/** MP3 [mp3] decoded with jump3r's decoder to 16-bit PCM. */
fun decodeMp3(mp3: ByteArray): AudioInputStream {
    val common = Common()
    // The decoder modules share the one Common instance.
    val lib = MPGLib().apply { setModules(Interface().apply { setModules(VBRTag(), common) }, common) }
    val decoder = lib.hip_decode_init()
    val info = MP3Data()
    // 1152 samples per channel, the size of one MPEG Layer III frame.
    val left = ShortArray(1152)
    val right = ShortArray(1152)
    val pcm = ByteArrayOutputStream()
    // The first call feeds the whole MP3 and returns the first frame's sample count per channel.
    // Later calls feed nothing (size 0) to pull the remaining frames, until a call returns 0 or
    // less.
    var n = lib.hip_decode1_headers(decoder, mp3, mp3.size, left, right, info)
    do {
        // Interleaves the samples frame by frame: left then right for stereo, left only otherwise.
        for (i in 0 until n) for (ch in if (info.stereo == 2) arrayOf(left, right) else arrayOf(left)) {
            // Each 16-bit sample is written little-endian. ByteArrayOutputStream.write keeps only
            // the low 8 bits, so -2 (0xFFFE) becomes FE then FF.
            pcm.write(ch[i].toInt()); pcm.write(ch[i].toInt() shr 8)
        }
        n = lib.hip_decode1_headers(decoder, mp3, 0, left, right, info)
    } while (n > 0)
    lib.hip_decode_exit(decoder)
    // Mono when stereo is 0 or 1; the sample rate comes from info after decoding.
    val format = AudioFormat(info.samplerate.toFloat(), 16, maxOf(info.stereo, 1), true, false)
    // The length in frames is the byte count divided by 2 for mono or 4 for stereo.
    return AudioInputStream(pcm.toByteArray().inputStream(), format, pcm.size().toLong() / format.frameSize)
}

/** Voice message playback, one at a time; silent where there is no sound device. */
object VoicePlayer {
    /** Id of the message playing now. */
    var playing by mutableStateOf<String?>(null)
        private set

    /** Plays message [id]'s MP3 [b64], or stops it when it is the one playing. */
    fun toggle(id: String, b64: String) {
        // Tapping the message that is playing clears playing; its thread sees this before the next
        // buffer and stops.
        if (playing == id) { playing = null; return }
        // Setting a new id also ends any other player thread, because each one loops only while
        // playing equals its own id.
        playing = id
        thread(isDaemon = true, name = "voice-player") {
            runCatching {
                val clip = decodeMp3(Base64.getDecoder().decode(b64))
                val line = AudioSystem.getSourceDataLine(clip.format).apply { open(clip.format); start() }
                // 1600 frames per write, which is 0.1 s at 16 kHz.
                val buf = ByteArray(clip.format.frameSize * 1600)
                while (playing == id) {
                    val n = clip.read(buf)
                    // At the end of the clip, drain lets the line play out its buffered audio
                    // before it is closed.
                    if (n <= 0) { line.drain(); break }
                    line.write(buf, 0, n)
                }
                line.close()
            }.onFailure { Log.w("Voice", "playback: $it") }
            // Clears playing only if no other message has taken over in the meantime.
            if (playing == id) playing = null
        }
    }
}

/** Running time as m:ss. */
fun voiceClock(seconds: Double): String = "%d:%02d".format(seconds.toInt() / 60, seconds.toInt() % 60)

/** Voice message for the open chat: records from the microphone with the running time, then sends it. */
@Composable
fun VoiceDialog(onClose: () -> Unit) {
    // Checked once for the dialog's lifetime.
    val mic = remember { microphoneAvailable() }
    var rec by remember { mutableStateOf<VoiceRecorder?>(null) }
    var secs by remember { mutableStateOf(0.0) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Polls the recorder's running time every 200 ms; the effect restarts when rec changes and
    // does nothing while rec is null.
    LaunchedEffect(rec) { val r = rec ?: return@LaunchedEffect; while (true) { secs = r.seconds; delay(200) } }
    // Closed while recording: the recording is dropped.
    DisposableEffect(Unit) { onDispose { rec?.let { r -> thread { r.finish() } } } }
    ModalPanel(L("Voice message"), 420, onClose = onClose) {
        Icon(Icons.Filled.Mic, null, Modifier.size(56.dp).align(Alignment.CenterHorizontally),
            tint = if (rec != null) PaletteRed else Color.White.copy(alpha = 0.5f))
        Text(voiceClock(secs), Modifier.align(Alignment.CenterHorizontally), color = Color.White, fontSize = 22.sp)
        Spacer(Modifier.height(10.dp))
        if (!mic) PanelNote(L("No microphone is available on this computer."))
        if (failed) PanelNote(L("The microphone could not be opened."))
        Spacer(Modifier.height(12.dp))
        val r = rec
        if (r == null) PanelButton(L("Record"), enabled = mic) {
            // fromMicrophone returns null when no line could be opened, which shows the failure
            // note.
            rec = VoiceRecorder.fromMicrophone()
            failed = rec == null
        } else PanelButton(L("Send")) {
            // Cleared first so the dispose handler does not finish the same recorder a second
            // time.
            rec = null
            scope.launch {
                // finish blocks on the worker's join, hence the IO dispatcher. A null result
                // (nothing recorded) sends nothing, and the dialog closes either way.
                withContext(Dispatchers.IO) { r.finish() }?.let { (b64, s) -> ChatManager.sendVoice(b64, s) }
                onClose()
            }
        }
    }
}
