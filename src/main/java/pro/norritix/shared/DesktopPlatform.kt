package pro.norritix.shared

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Where local state lives. NORRITIX_HOME (environment, or the system property norritix.home) points the
 * data folder elsewhere, so two instances can run side by side; the default is ~/.norritix.
 */
object DesktopPlatform {
    val dataDir: File
        get() = File(System.getProperty("norritix.home") ?: System.getenv("NORRITIX_HOME")
            ?: File(System.getProperty("user.home"), ".norritix").path).also { it.mkdirs() }

    val cacheDir: File get() = File(dataDir, "cache").also { it.mkdirs() }
}

/** A JSON document in the data folder, written atomically (temp file, then rename). */
class JsonFile(private val name: String) {
    private val file: File get() = File(DesktopPlatform.dataDir, name)

    fun readObject(): JSONObject = read()?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    fun readArray(): JSONArray = read()?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
    fun write(value: Any) = synchronized(JsonFile::class.java) {
        val f = file
        f.parentFile.mkdirs()
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(value.toString())
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }
    fun delete() { file.delete() }
    private fun read(): String? = file.takeIf { it.isFile }?.readText()
}

/** The string at [k]; null when it is missing or JSON null. */
internal fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k)

/** The number at [k]; null when it is missing or JSON null. */
internal fun JSONObject.long(k: String): Long? = if (isNull(k)) null else getLong(k)
