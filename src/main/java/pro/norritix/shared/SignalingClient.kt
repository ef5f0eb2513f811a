package pro.norritix.shared

import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** An event the server relayed to me: [from]/[fromName] are filled by the server. */
data class Signal(val from: String, val fromName: String, val type: String, val data: JSONObject, val at: Long)

/**
 * My live connection: a streaming GET /events of JSON lines {"from","fromName","type","data","at"}, reopened
 * until [disconnect]; the first line, `hello` {online}, stays internal. Sending: POST /relay, /groups/relay.
 */
object SignalingClient {
    private val _signals = MutableSharedFlow<Signal>(extraBufferCapacity = 10_000)
    private val _online = MutableStateFlow<Set<String>>(emptySet())
    private val http = HttpClient.newHttpClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var link: Link? = null
    @Volatile private var base = ""
    @Volatile private var me: String? = null

    /** Every event relayed to me, in arrival order (a hot flow: collect before expecting events). */
    val signals: SharedFlow<Signal> = _signals
    /** Ids of the users connected to the server right now. */
    val online: StateFlow<Set<String>> = _online

    /** Opens the live connection as [me] (reconnects until [disconnect]); events queued while offline arrive then. */
    fun connect(baseUrl: String, me: String, name: String) {
        disconnect()
        base = baseUrl.trimEnd('/'); this.me = me
        link = Link(me, name).apply { isDaemon = true; start() }
    }

    fun disconnect() {
        link?.close(); link = null
        _online.value = emptySet()
    }

    /** Relays one event to [to] (every connection of that id); true when the server accepted it. */
    suspend fun post(to: String, type: String, data: JSONObject = JSONObject()) = relay("/relay", "to", to, type, data)

    /** Fire-and-forget [post]. */
    fun send(to: String, type: String, data: JSONObject = JSONObject()) { scope.launch { post(to, type, data) } }

    /** Relays one event to every member of the group but me. */
    suspend fun postGroup(groupId: Int, type: String, data: JSONObject = JSONObject()) = relay("/groups/relay", "groupId", groupId, type, data)

    fun sendGroup(groupId: Int, type: String, data: JSONObject = JSONObject()) { scope.launch { postGroup(groupId, type, data) } }

    /** Tells the server whether the window is visible (others get it in `presence`). */
    fun reportWindowVisible(visible: Boolean) {
        val m = me ?: return
        scope.launch { runCatching { SouverainsApi.request(base, "/visible", JSONObject().put("me", m).put("visible", visible)) } }
    }

    private suspend fun relay(path: String, targetField: String, target: Any, type: String, data: JSONObject): Boolean {
        val m = me ?: return false
        return SouverainsApi.result("relay $type") {
            SouverainsApi.request(base, path, JSONObject().put("me", m).put(targetField, target).put("type", type).put("data", data))
        }.isSuccess
    }

    private class Link(val me: String, val nick: String) : Thread("signaling") {
        @Volatile private var open = true
        @Volatile private var input: InputStream? = null

        fun close() { open = false; interrupt(); runCatching { input?.close() } }

        override fun run() {
            val enc = { v: String -> URLEncoder.encode(v, Charsets.UTF_8) }
            val req = HttpRequest.newBuilder(URI.create("$base/events?me=${enc(me)}&name=${enc(nick)}")).build()
            while (open) {
                try {
                    val r = http.send(req, HttpResponse.BodyHandlers.ofInputStream())
                    input = r.body()
                    if (r.statusCode() != 200) error("HTTP ${r.statusCode()}")
                    r.body().bufferedReader().forEachLine { if (open && it.isNotBlank()) handle(JSONObject(it)) }
                } catch (e: Exception) {
                    if (open && e !is InterruptedException) Log.w("Signaling", "stream: ${e.message}")
                }
                if (!open) break
                _online.value = emptySet()
                runCatching { sleep(1000) }
            }
            runCatching { input?.close() }
        }

        private fun handle(o: JSONObject) {
            val data = o.optJSONObject("data") ?: JSONObject()
            val type = o.getString("type")
            if (type == "hello") {
                _online.value = data.getJSONArray("online").map { it.toString() }.toSet()
                return awaitCollectors()
            }
            if (type == "presence") _online.update { data.getString("id").let { id -> if (data.optBoolean("online")) it + id else it - id } }
            runBlocking { _signals.emit(Signal(o.optString("from"), o.optString("fromName"), type, data, o.optLong("at"))) }
        }

        /** Queued events follow `hello`: let collectors finish subscribing (count steady 200 ms, max 5 s). */
        private fun awaitCollectors() {
            var n = -1; var t = 0L
            repeat(250) {
                val c = _signals.subscriptionCount.value
                if (c != n) { n = c; t = System.currentTimeMillis() }
                if (!open || c > 0 && System.currentTimeMillis() - t >= 200) return
                sleep(20)
            }
        }
    }
}
