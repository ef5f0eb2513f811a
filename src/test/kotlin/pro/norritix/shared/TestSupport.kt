/*
 * Sets up each test's server and data folder, plus a scripted second client. boot starts a
 * SystemServer on a free port and sets the norritix.home and norritix.system.url properties to a
 * new folder and that server; bootEngine then creates an identity and runs the start action.
 * TestPeer speaks plain HTTP: connect opens the event stream, and a daemon thread parses each line
 * and queues it, while next takes queued events by type before a deadline.
 */
package pro.norritix.shared

import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.fail
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import pro.norritix.stubs.SystemServer

/** Test setup: a server stand-in on a free port and a fresh data folder the engine points at. */
object TestSupport {
    fun boot(): SystemServer {
        val server = SystemServer(0).start()
        val home = Files.createTempDirectory("norritix-test").toFile()
        // System properties are process-wide, so each boot points everything read afterwards at
        // the newest folder and server.
        System.setProperty("norritix.home", home.path)
        System.setProperty("norritix.system.url", server.url)
        return server
    }

    /** [boot], then a fresh identity named [name], then [start] (the engine unless told otherwise). */
    fun bootEngine(name: String = "Me", start: () -> Unit = Engine::start): SystemServer {
        val server = boot()
        Identity.create(UUID.randomUUID().toString(), name)
        start()
        return server
    }
}

/** Waits until [ok] holds; fails after [timeoutMs]. */
fun until(timeoutMs: Long = 5000, ok: () -> Boolean) = runBlocking { withTimeout(timeoutMs) { while (!ok()) delay(20) } }

/** A second client made of plain protocol calls; events [intercept] takes (returns true for) skip [next]. */
class TestPeer(
    val baseUrl: String,
    val id: String = UUID.randomUUID().toString(),
    val name: String = "Peer",
    private val intercept: (Signal) -> Boolean = { false },
) : AutoCloseable {
    private val http = HttpClient.newHttpClient()
    // The reader thread in connect fills this queue and next drains it. It is unbounded, and
    // events nobody asks for stay queued.
    private val events = LinkedBlockingQueue<Signal>()
    @Volatile private var stream: InputStream? = null
    private var reader: Thread? = null

    /** Publishes this peer's profile. */
    fun register() { post("/profile", JSONObject().put("me", id).put("name", name).put("about", "").put("publicKey", "")) }

    /** Opens the event stream; returns once the server greeted (queued events follow). */
    fun connect() {
        val q = "me=" + URLEncoder.encode(id, Charsets.UTF_8) + "&name=" + URLEncoder.encode(name, Charsets.UTF_8)
        val req = HttpRequest.newBuilder(URI.create("$baseUrl/events?$q")).GET().build()
        // send returns once the response headers arrive, and the body stream stays open for as
        // long as the server keeps sending.
        val input = http.send(req, HttpResponse.BodyHandlers.ofInputStream()).body()
        stream = input
        reader = Thread {
            runCatching {
                input.bufferedReader().use { r ->
                    while (true) {
                        // A null line means the stream ended and stops the reader, while blank
                        // lines are keep-alives and are skipped.
                        val line = r.readLine() ?: break
                        if (line.isBlank()) continue
                        val o = JSONObject(line)
                        // from and fromName default to empty and at defaults to 0 when absent. A
                        // line without type or data throws, and runCatching then ends the reader
                        // quietly.
                        val s = Signal(o.optString("from"), o.optString("fromName"), o.getString("type"), o.getJSONObject("data"), o.optLong("at"))
                        if (!intercept(s)) events.add(s)
                    }
                }
            }
        }.apply { isDaemon = true; start() }
        // Waits for the greeting so callers know the server has registered this connection. An
        // intercept that takes hello makes this fail after 5 s.
        next("hello")
    }

    fun send(to: String, type: String, data: JSONObject = JSONObject()) {
        post("/relay", JSONObject().put("me", id).put("to", to).put("type", type).put("data", data))
    }

    fun sendGroup(groupId: Int, type: String, data: JSONObject = JSONObject()) {
        post("/groups/relay", JSONObject().put("me", id).put("groupId", groupId).put("type", type).put("data", data))
    }

    /** The next event of [type], skipping others; fails the test after [timeoutMs]. */
    fun next(type: String, timeoutMs: Long = 5000): Signal {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = deadline - System.currentTimeMillis()
            // Once the deadline has passed, polling stops. Events of other types taken on the way
            // are dropped for good, such as a presence event ahead of the wanted chat.read.
            val s = if (left > 0) events.poll(left, TimeUnit.MILLISECONDS) else null
            if (s == null) fail("$name: no '$type' event within $timeoutMs ms")
            if (s.type == type) return s
        }
    }

    fun post(path: String, body: JSONObject): JSONObject = call(HttpRequest.newBuilder(URI.create(baseUrl + path))
        .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())))

    fun get(path: String): JSONObject = call(HttpRequest.newBuilder(URI.create(baseUrl + path)).GET())

    private fun call(b: HttpRequest.Builder): JSONObject {
        val r = http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        // Any status outside 2xx fails the test and shows the body, and an empty 2xx body becomes
        // an empty object.
        if (r.statusCode() !in 200..299) fail("$name: HTTP ${r.statusCode()} ${r.body()}")
        return if (r.body().isBlank()) JSONObject() else JSONObject(r.body())
    }

    override fun close() {
        runCatching { stream?.close() }
        reader?.interrupt()
    }
}
