package pro.norritix.desktop

import pro.norritix.shared.DesktopPlatform
import pro.norritix.shared.Identity
import pro.norritix.shared.SouverainsApi
import java.io.File
import java.util.Base64

/** Videos sent in chats, downloaded once into cacheDir/videos. */
object ChatVideo {
    /** The local file of chat video [videoId], downloading it first; null when it cannot be fetched. */
    suspend fun file(videoId: String): File? {
        val dir = File(DesktopPlatform.cacheDir, "videos").apply { mkdirs() }
        // The id comes from the server; anything but a plain name is flattened before it names a file.
        val f = File(dir, videoId.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".mp4")
        if (f.isFile && f.length() > 0) return f
        val b64 = SouverainsApi.getChatDoc(videoId, Identity.norritixId()).getOrNull()?.first ?: return null
        val tmp = File(dir, f.name + ".tmp")
        tmp.writeBytes(Base64.getMimeDecoder().decode(b64))
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        return f.takeIf { it.isFile }
    }
}
