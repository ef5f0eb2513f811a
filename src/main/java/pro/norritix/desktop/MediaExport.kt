package pro.norritix.desktop

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.norritix.shared.DesktopPlatform
import pro.norritix.shared.Identity
import pro.norritix.shared.Log
import pro.norritix.shared.SouverainsApi

// Export d'une photo, d'un vocal, d'une video ou d'un document d'un message :
// le fichier est ecrit EN CLAIR dans le dossier de cache, sous export/<id du message>,
// avec un nom HUMAIN.
object MediaExport {

    private const val TAG = "MediaExport"
    /**
     * Time parts are separated by dots because ':' is among the characters that fileName replaces.
     */
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd 'at' HH.mm.ss")

    /**
     * Efface TOUT l'export. Le recursif du disque peut etre lent --> sur un thread de fond
     * (un daemon ne bloque pas la fin du programme).
     */
    fun cleanup() {
        Thread {
            try { File(DesktopPlatform.cacheDir, "export").deleteRecursively() } catch (_: Throwable) {}
        }.apply { isDaemon = true }.start()
    }

    /**
     * Un message porte-t-il une photo, un message vocal, une video ou un document exportables ?
     * Exclut : les sondages, les videos pas encore disponibles (videoId == "pending")
     * et le message optimiste `pending`, pas encore envoye.
     */
    fun hasMedia(m: UiMessage): Boolean =
        !m.pending && run {
            if (m.pollId != null) return@run false
            val video = m.videoId != null && m.videoId != "pending"
            m.imageBase64 != null || m.audioBase64 != null || m.docId != null || video
        }

    /** Nom lisible, horodate selon le type de media. */
    fun fileName(m: UiMessage): String {
        val date = Instant.ofEpochMilli(m.at).atZone(ZoneId.systemDefault()).format(stamp)
        // The order matters: an image wins over every other field, and a document keeps its own
        // unstamped name.
        val raw = when {
            m.imageBase64 != null -> "Norritix Photo $date.jpg"
            m.videoId != null -> "Norritix Video $date.mp4"
            m.docId != null -> m.docName ?: "Document"       // le vrai nom du document
            else -> "Norritix Voice message $date.m4a"
        }
        // Retire les caracteres interdits sur la plupart des systemes de fichiers.
        return raw.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }

    /**
     * Each message id gets its own folder, so two messages with the same document name never
     * overwrite each other.
     */
    private fun target(m: UiMessage): File =
        File(File(DesktopPlatform.cacheDir, "export/${m.id}").apply { mkdirs() }, fileName(m))

    /**
     * Fichier deja present dans le cache, ou ecrit depuis les octets deja en memoire
     * (photo/vocal) ; null sinon ou en cas d'erreur.
     */
    fun ready(m: UiMessage): File? = try {
        val f = target(m)
        // An empty file counts as absent and is written again.
        if (f.exists() && f.length() > 0) f
        else {
            // imageBase64 ne vaut que pour une PHOTO ; un vocal se porte en audioBase64.
            val b64 = (if (m.pollId == null) m.imageBase64 else null)
                ?: m.audioBase64 ?: return null
            f.writeBytes(java.util.Base64.getDecoder().decode(b64))
            f
        }
    } catch (e: Throwable) { Log.w(TAG, "ready: ${e.message}"); null }

    /**
     * Pret a servir : utilise le fichier deja pret s'il existe, sinon copie la video
     * ou recupere les octets du document puis ecrit le fichier.
     */
    suspend fun prepare(m: UiMessage): File? = withContext(Dispatchers.IO) {
        // ready covers cached files and photo or voice bytes, so only a video or a document
        // reaches the steps below.
        ready(m)?.let { return@withContext it }
        try {
            val f = target(m)
            when {
                // If ChatVideo.file returns null, nothing is copied and the result is null.
                m.videoId != null && m.videoId != "pending" -> ChatVideo.file(m.videoId)?.copyTo(f, overwrite = true)
                m.docId != null -> {
                    // getOrThrow turns a failed fetch into an exception, which is logged below and
                    // returned as null.
                    val b64 = SouverainsApi.getChatDoc(m.docId, Identity.norritixId()).getOrThrow().first
                    f.writeBytes(java.util.Base64.getDecoder().decode(b64))
                    f
                }
                else -> null
            }
        } catch (e: Throwable) { Log.w(TAG, "prepare: ${e.message}"); null }
    }
}
