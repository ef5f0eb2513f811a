// A stand-in for the Norritix phone app's part in linking a desktop: it takes the desktop's link code (what the
// phone scans from LinkPhoneScreen's QR), hands that desktop the phone's identity through the system server, and
// with --watch shows the profile changes the desktop syncs to it (DeviceSync). Requests go through the engine's
// SouverainsApi.request; the event stream is its own (SignalingClient is the desktop's single connection).
package pro.norritix.stubs

import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import pro.norritix.shared.SouverainsApi

/** The phone's identity, kept in [home]/phone-identity.json (made on first use; [name], if given, renames it). */
class Phone(home: File, name: String? = null) {
    private val file = File(home, "phone-identity.json")
    private val http = HttpClient.newHttpClient()
    val identity: JSONObject = if (file.exists()) JSONObject(file.readText()) else JSONObject()
        .put("uuid", UUID.randomUUID().toString()).put("name", "Phone").put("about", "")
        .put("publicKey", Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }))
    val id: String get() = identity.getString("uuid")

    init {
        name?.let { identity.put("name", it) }
        save()
    }

    private fun save() { file.absoluteFile.parentFile.mkdirs(); file.writeText(identity.toString(2)) }

    /** One JSON request through the engine's client, to [server] rather than the desktop's own system. */
    private fun call(server: String, path: String, body: JSONObject? = null): JSONObject =
        runBlocking { SouverainsApi.request(server, path, body) }

    /** Publishes my profile and completes [code] (or the QR text "norritix-link:<code>"); throws when refused. */
    fun link(server: String, code: String) {
        call(server, "/profile", JSONObject().put("me", id).put("name", identity.getString("name"))
            .put("about", identity.optString("about")).put("image", identity.opt("image")).put("publicKey", identity.getString("publicKey")))
        call(server, "/link/complete", JSONObject().put("me", id).put("code", code.removePrefix("norritix-link:").trim().uppercase()))
    }

    /**
     * Stays connected as me (reported once the server took the connection) and reports each `sync` from my own id; for "profile" it re-reads my profile from the
     * server, keeps it and reports it. Returns when the stream ends.
     */
    fun watch(server: String, out: (String) -> Unit) {
        val enc = { v: String -> URLEncoder.encode(v, Charsets.UTF_8) }
        val req = HttpRequest.newBuilder(URI.create("${server.trimEnd('/')}/events?me=${enc(id)}&name=${enc(identity.getString("name"))}")).build()
        val lines = http.send(req, HttpResponse.BodyHandlers.ofLines()).body()
        out("watching as ${identity.getString("name")}")
        lines.forEach { line ->
            val ev = if (line.isBlank()) return@forEach else JSONObject(line)
            if (ev.getString("type") != "sync" || ev.optString("from") != id) return@forEach
            val topic = ev.getJSONObject("data").optString("topic")
            out("sync $topic")
            if (topic != "profile") return@forEach
            val p = call(server, "/profile?id=${enc(id)}&me=${enc(id)}")
            identity.put("name", p.optString("name")).put("about", p.optString("about")).put("image", p.opt("image"))
            save()
            out("profile name=${p.optString("name")} about=${p.optString("about")} image=${p.optString("image").length} chars")
        }
    }
}

/**
 * `PhoneLink [<code>] [<server url>] [--name NAME] [--watch]`: links the desktop showing the code, then (--watch)
 * prints what it syncs. Server: the argument, else NORRITIX_SYSTEM_URL, else http://localhost:8787; the identity
 * file lives under NORRITIX_PHONE_HOME, else the current folder.
 */
fun main(args: Array<String>) {
    val rest = args.toMutableList()
    val watch = rest.remove("--watch")
    val name = rest.indexOf("--name").takeIf { it >= 0 }?.let { rest.removeAt(it); rest.removeAt(it) }
    val server = rest.firstOrNull { "://" in it } ?: System.getenv("NORRITIX_SYSTEM_URL") ?: "http://localhost:8787"
    val code = rest.firstOrNull { "://" !in it }
    if (code == null && !watch) return println("usage: PhoneLink [<code>] [<server url>] [--name NAME] [--watch]")
    val phone = Phone(File(System.getenv("NORRITIX_PHONE_HOME") ?: "."), name)
    code?.let { c ->
        runCatching { phone.link(server, c) }.onFailure { System.err.println("Link refused: ${it.message}"); exitProcess(1) }
        println("Linked ${phone.identity.getString("name")} (${phone.id}) to the desktop showing $c")
    }
    if (watch) phone.watch(server, ::println)
}
