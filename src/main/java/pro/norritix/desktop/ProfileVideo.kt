package pro.norritix.desktop

import java.awt.Desktop
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.jcodec.scale.AWTUtil

import pro.norritix.shared.DesktopPlatform
import pro.norritix.shared.Identity
import pro.norritix.shared.L
import pro.norritix.shared.Log
import pro.norritix.shared.SouverainsApi

/**
 * Vidéo de profil : on sélectionne une vidéo courte (≤ [MAX_SECONDS] s, ≤ [MAX_BYTES] o),
 * on en extrait une poster JPEG et on ouvre la vidéo avec le lecteur système.
 */
object ProfileVideo {

    /** Durée max acceptée (une marge de 0,5 s est tolérée). */
    const val MAX_SECONDS = 10.0
    const val MAX_BYTES = 15L * 1024 * 1024
    val videoExtensions = setOf("mp4", "m4v", "mov")

    /** Résultat prêt à publier : vidéo base64 + poster JPEG base64. */
    data class Prepared(val videoBase64: String, val coverBase64: String)

    fun isVideo(f: File): Boolean = f.extension.lowercase() in videoExtensions

    /** Valide [file] (mp4/m4v/mov, poids, durée) et prépare poster + base64 ; sinon renvoie le message d'erreur. */
    fun prepare(file: File): Pair<Prepared?, String?> {
        if (!isVideo(file)) return null to L("Choose an MP4 video")
        // The size check runs before any decoding, so oversized files are never parsed or read
        // into memory; the "15" in the message must track MAX_BYTES.
        if (file.length() > MAX_BYTES) return null to L("The video is too large (max {0} MB)", 15L)
        val seconds = durationSeconds(file) ?: return null to L("Couldn't read that video")
        // The 0.5 s margin lets a clip of 10.4 s pass while one of 10.6 s is rejected.
        if (seconds > MAX_SECONDS + 0.5) return null to L("Choose a video of at most {0} seconds", MAX_SECONDS.toInt())
        // Takes the poster frame at 0.5 s, or at the midpoint for shorter clips (a 0.6 s clip
        // gives 0.3 s), so the seek stays inside the clip.
        val poster = poster(file, minOf(0.5, seconds / 2)) ?: return null to L("Couldn't process that video")
        // Reads the whole file into memory; base64 adds about a third, so a 15 MiB video becomes
        // roughly 20 MiB of text.
        val b64 = Base64.getEncoder().encodeToString(file.readBytes())
        return Prepared(b64, Media.toNorritixJpegBase64(poster, 640, 0.7f)) to null
    }

    /** Durée (s) de la première piste vidéo via les métadonnées MP4, sinon null. */
    fun durationSeconds(file: File): Double? = runCatching {
        // Returns null when there is no video track or the file cannot be parsed; the failure is
        // logged.
        NIOUtils.readableChannel(file).use { ch ->
            MP4Demuxer.createMP4Demuxer(ch).videoTracks.firstOrNull()?.meta?.totalDuration
        }
    }.onFailure { Log.w(TAG, "duration: ${it.message}") }.getOrNull()

    /** Poster (image native) à [atSeconds] ; repli 1re image si la précise échoue. */
    fun poster(file: File, atSeconds: Double): BufferedImage? = runCatching {
        NIOUtils.readableChannel(file).use { ch ->
            val grab = FrameGrab.createFrameGrab(ch)
            grab.seekToSecondPrecise(atSeconds)
            AWTUtil.toBufferedImage(grab.nativeFrame)
        }
    }.recoverCatching {
        // If the precise seek fails, the file is reopened and frame 0 is used.
        AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(file, 0))
    }.onFailure { Log.w(TAG, "poster: ${it.message}") }.getOrNull()

    /** Récupère la vidéo additionnelle, l'écrit en cache et l'ouvre avec le lecteur système. */
    suspend fun play(norritixId: String, orderNo: Int) {
        val b64 = withContext(Dispatchers.IO) {
            SouverainsApi.getAdditionalVideo(norritixId, orderNo, Identity.norritixId())
        } ?: run { UiState.showToast(L("Video not available")); return }

        withContext(Dispatchers.IO) {
            runCatching {
                // Same id prefix and order number reuse one cache file, overwriting the previous
                // copy.
                val f = File(DesktopPlatform.cacheDir, "profile-video-${norritixId.take(8)}-$orderNo.mp4")
                f.writeBytes(Base64.getDecoder().decode(b64))
                Desktop.getDesktop().open(f)
            }.onFailure { Log.w(TAG, "play: ${it.message}"); UiState.showToast(L("Couldn't open the video")) }
        }
    }

    private const val TAG = "ProfileVideo"
}
