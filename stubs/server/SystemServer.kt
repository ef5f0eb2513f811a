// A stand-in for the Norritix system server, for development and tests: in-memory, plain JDK HTTP + org.json.
package pro.norritix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * REST: GET with query parameters, POST with a JSON body; the caller's id is `me`. Errors answer 4xx with
 * {"error"}. Live events: GET /events?me=&name= streams one JSON object per line,
 * {"from","fromName","type","data","at"}; the first is `hello` {online:[ids]}, then events queued while
 * offline, then live ones; blank lines are keep-alives. Linking a phone: the desktop long-polls POST /link/wait
 * {code} (the first call registers the code for [linkTtlMs]); the phone's POST /link/complete {me, code}, once,
 * hands it the phone's published profile.
 */
class SystemServer(port: Int = 0, var linkTtlMs: Long = 5 * 60_000L) {
    private val http: HttpServer = HttpServer.create(InetSocketAddress(port), 0)
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "system-server").apply { isDaemon = true } }
    val port: Int get() = http.address.port
    val url: String get() = "http://localhost:$port"

    private class Item(val image: String, val video: String?)
    private class Profile(val id: String) {
        var name = ""; var about = ""; var image: String? = null; var publicKey = ""
        val items = mutableListOf<Item>()
    }
    private class Invite(val from: String, val at: Long, val note: String, val series: JSONObject?)
    private class Group(val id: Int, var name: String, var admin: String, var about: String, var start: Long?, var end: Long?) {
        var cancelled = false
        val members = linkedSetOf<String>()
        val invited = linkedMapOf<String, Invite>()
        val absent = mutableSetOf<String>()
        val present = mutableSetOf<String>()
    }
    private class LinkOffer(val expires: Long) { val phone = CompletableFuture<JSONObject>() }
    private class Conn { val queue = LinkedBlockingQueue<JSONObject>() }
    private class Fail(val code: Int, msg: String) : Exception(msg)

    private val lock = Any()
    private val profiles = HashMap<String, Profile>()
    private val reports = mutableListOf<JSONObject>()
    private val docs = HashMap<String, Pair<String, String>>()
    private val groups = LinkedHashMap<Int, Group>()
    private var nextGroupId = 1
    private val conns = HashMap<String, MutableList<Conn>>()
    private val names = HashMap<String, String>()
    private val offline = HashMap<String, MutableList<JSONObject>>()
    private val visible = HashMap<String, Boolean>()
    private val links = HashMap<String, LinkOffer>()

    fun start(): SystemServer {
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            if (ex.requestMethod == "GET" && ex.requestURI.path == "/events") return stream(ex)
            val b = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })
                else JSONObject(query(ex))
            val out = if (ex.requestURI.path == "/link/wait") linkWait(b.getString("code"))
                else synchronized(lock) { route(ex.requestMethod + " " + ex.requestURI.path, b) }
            reply(ex, 200, out)
        } catch (e: Fail) {
            reply(ex, e.code, JSONObject().put("error", e.message))
        } catch (e: Exception) {
            reply(ex, 400, JSONObject().put("error", e.toString()))
        }
    }

    private fun route(r: String, b: JSONObject): JSONObject {
        val me = b.optString("me")
        when (r) {
            "POST /profile" -> profiles.getOrPut(me) { Profile(me) }.apply {
                name = b.optString("name"); about = b.optString("about")
                image = b.str("image"); publicKey = b.optString("publicKey")
            }
            "GET /profile" -> return profileJson(b.getString("id")) ?: throw Fail(404, "unknown account")
            "GET /profile/images" -> {
                val p = profile(b.getString("id"))
                return JSONObject().put("images", JSONArray(p.items.map { it.image }))
                    .put("isVideo", JSONArray(p.items.map { it.video != null }))
            }
            "POST /profile/image" -> profile(me).items.add(Item(b.getString("image"), null))
            "POST /profile/video" -> {
                val items = profile(me).items
                val item = Item(b.getString("cover"), b.getString("video"))
                val i = b.getInt("index")
                if (b.optBoolean("replacing") && i in items.indices) items[i] = item else items.add(i.coerceIn(0, items.size), item)
            }
            "GET /profile/video" -> return JSONObject().put("video",
                profile(b.getString("id")).items.getOrNull(b.optString("orderNo").toInt())?.video ?: throw Fail(404, "no video"))
            "POST /profile/order" -> {
                val items = profile(me).items
                val perm = b.getString("order").split(",").map { it.trim().toInt() }
                if (perm.sorted() != items.indices.toList()) throw Fail(400, "not a permutation of ${items.size} items")
                val old = items.toList(); items.clear(); perm.forEach { items.add(old[it]) }
            }
            "POST /report" -> reports.add(JSONObject().put("reporter", me).put("id", b.getString("id"))
                .put("reason", b.optString("reason")).put("at", System.currentTimeMillis()))
            "POST /account/delete" -> {
                profiles.remove(me) ?: throw Fail(404, "unknown account")
                offline.remove(me)
                groups.values.toList().forEach { g ->
                    g.invited.remove(me)
                    if (g.admin == me) delete(g, me) else if (me in g.members) leave(g, me)
                }
            }
            "POST /docs" -> {
                val id = UUID.randomUUID().toString()
                docs[id] = b.getString("data") to b.optString("name")
                return JSONObject().put("id", id)
            }
            "GET /docs" -> {
                val (data, name) = docs[b.getString("id")] ?: throw Fail(404, "unknown document")
                return JSONObject().put("data", data).put("name", name)
            }
            "GET /groups" -> return JSONObject().put("groups", JSONArray(groups.values.filter { me in it.members }.map(::groupJson)))
            "GET /groups/members" -> {
                val g = member(b)
                return JSONObject().put("members", JSONArray(g.members.map {
                    (profileJson(it) ?: JSONObject().put("uuid", it).put("name", names[it] ?: "")).put("absent", it in g.absent)
                }))
            }
            "POST /groups" -> {
                val g = Group(nextGroupId++, b.getString("name"), me, b.optString("about"), b.long("meetingStart"), b.long("meetingEnd"))
                g.members.add(me); groups[g.id] = g
                return groupJson(g)
            }
            "POST /groups/invite" -> {
                val g = member(b)
                val uuids = b.getJSONArray("uuids").map { it.toString() }.filter { it !in g.members }
                uuids.forEach { u ->
                    g.invited[u] = Invite(me, System.currentTimeMillis(), b.optString("note"), b.optJSONObject("series"))
                    emit(u, me, "group.invite", JSONObject().put("groupId", g.id).put("groupName", g.name)
                        .put("meetingStart", g.start).put("meetingEnd", g.end).put("note", b.optString("note"))
                        .put("series", b.optJSONObject("series")))
                }
                changed(g, me)
            }
            "GET /invites" -> return JSONObject().put("invites", JSONArray(groups.values.mapNotNull { g ->
                g.invited[me]?.let {
                    JSONObject().put("groupId", g.id).put("groupName", g.name).put("from", it.from)
                        .put("fromName", nameOf(it.from)).put("at", it.at).put("note", it.note)
                        .put("meetingStart", g.start).put("meetingEnd", g.end).put("series", it.series)
                }
            }))
            "POST /groups/join" -> {
                val g = group(b)
                g.invited.remove(me) ?: throw Fail(403, "not invited")
                g.members.add(me)
                val data = JSONObject().put("groupId", g.id).put("uuid", me).put("name", nameOf(me))
                    .put("publicKey", profiles[me]?.publicKey ?: "")
                (g.members - me).forEach { emit(it, me, "group.joined", data) }
                changed(g, me)
                return groupJson(g)
            }
            "POST /groups/decline" -> group(b).let { g -> g.invited.remove(me) ?: throw Fail(404, "no invite"); changed(g, me) }
            "POST /groups/leave" -> leave(member(b), me)
            "POST /groups/delete" -> delete(admin(b), me)
            "POST /groups/cancel" -> {
                val g = admin(b)
                g.cancelled = true
                (g.members + g.invited.keys - me).forEach { emit(it, me, "group.cancelled", JSONObject().put("groupId", g.id).put("groupName", g.name)) }
                g.invited.clear()
                changed(g, me)
            }
            "POST /groups/remove" -> {
                val g = admin(b)
                val u = b.getString("uuid")
                if (u == me || !g.members.remove(u)) throw Fail(404, "not a removable member")
                g.absent.remove(u); g.present.remove(u)
                emit(u, me, "group.removed", JSONObject().put("groupId", g.id).put("groupName", g.name))
                changed(g, me)
            }
            "POST /groups/uninvite" -> {
                val g = member(b)
                val u = b.getString("uuid")
                val inv = g.invited[u] ?: throw Fail(404, "no invite")
                if (me != g.admin && me != inv.from) throw Fail(403, "not allowed")
                g.invited.remove(u)
                changed(g, me, u)
            }
            "POST /groups/about" -> admin(b).let { it.about = b.optString("about"); changed(it, me) }
            "POST /groups/meeting" -> admin(b).let {
                it.start = b.getLong("start"); it.end = b.getLong("end"); it.cancelled = false; changed(it, me)
            }
            "POST /groups/attendance" -> member(b).let {
                if (b.getBoolean("attending")) it.absent.remove(me) else it.absent.add(me); changed(it, me)
            }
            "POST /groups/presence" -> member(b).let {
                if (b.getBoolean("present")) { it.present.add(me); it.absent.remove(me) } else it.present.remove(me); changed(it, me)
            }
            "POST /groups/relay" -> member(b).let { g ->
                (g.members - me).forEach { emit(it, me, b.getString("type"), b.optJSONObject("data") ?: JSONObject()) }
            }
            "POST /link/complete" -> {
                val l = links[b.getString("code")]?.takeIf { System.currentTimeMillis() < it.expires && !it.phone.isDone }
                    ?: throw Fail(410, "link code unknown, expired or already used")
                l.phone.complete(profileJson(me) ?: throw Fail(404, "unknown account"))
            }
            "POST /relay" -> emit(b.getString("to"), me, b.getString("type"), b.optJSONObject("data") ?: JSONObject())
            "POST /visible" -> { visible[me] = b.getBoolean("visible"); presence(me) }
            else -> throw Fail(404, "no such path: $r")
        }
        return JSONObject().put("ok", true)
    }

    /** Registers link [code] on first call and waits up to 25 s: the phone's profile, {"expired"}, or {} to ask again. */
    private fun linkWait(code: String): JSONObject {
        val now = System.currentTimeMillis()
        val l = synchronized(lock) {
            links.values.removeIf { it.expires < now - linkTtlMs }
            links.getOrPut(code) { LinkOffer(now + linkTtlMs) }
        }
        return runCatching { l.phone.get((l.expires - now).coerceIn(1, 25_000), TimeUnit.MILLISECONDS) }.getOrElse {
            JSONObject().apply { if (System.currentTimeMillis() >= l.expires) put("expired", true) }
        }
    }

    /** Holds one event stream open: greeting, offline queue, then live events and keep-alives. */
    private fun stream(ex: HttpExchange) {
        val q = query(ex)
        val me = q["me"] ?: throw Fail(400, "me missing")
        val c = Conn()
        synchronized(lock) {
            q["name"]?.let { names[me] = it }
            val list = conns.getOrPut(me) { mutableListOf() }
            list.add(c)
            c.queue.add(event("", "hello", JSONObject().put("online", JSONArray(conns.keys))))
            offline.remove(me)?.forEach(c.queue::add)
            if (list.size == 1) presence(me)
        }
        ex.responseHeaders.add("Content-Type", "application/x-ndjson")
        ex.sendResponseHeaders(200, 0)
        var cur: JSONObject? = null
        try {
            ex.responseBody.use { out ->
                while (true) {
                    cur = c.queue.poll(1, TimeUnit.SECONDS)
                    out.write(((cur?.toString() ?: "") + "\n").toByteArray()); out.flush()
                    cur = null
                }
            }
        } catch (_: Exception) {
        } finally {
            synchronized(lock) {
                val list = conns[me]
                list?.remove(c)
                if (list.isNullOrEmpty()) {
                    conns.remove(me)
                    val left = (listOfNotNull(cur) + c.queue).filter { it.getString("type") !in setOf("hello", "presence") }
                    if (left.isNotEmpty()) offline.getOrPut(me) { mutableListOf() }.addAll(0, left)
                    presence(me)
                }
            }
        }
    }

    private fun event(from: String, type: String, data: JSONObject) = JSONObject().put("from", from)
        .put("fromName", nameOf(from)).put("type", type).put("data", data).put("at", System.currentTimeMillis())

    /** Delivers to every connection of [to], or queues it until [to] connects. */
    private fun emit(to: String, from: String, type: String, data: JSONObject) {
        val ev = event(from, type, data)
        val cs = conns[to]
        if (cs.isNullOrEmpty()) offline.getOrPut(to) { mutableListOf() }.add(ev) else cs.forEach { it.queue.add(ev) }
    }

    private fun presence(id: String) {
        val ev = event(id, "presence", JSONObject().put("id", id).put("online", id in conns).put("visible", visible[id] ?: true))
        conns.forEach { (u, cs) -> if (u != id) cs.forEach { it.queue.add(ev) } }
    }

    private fun changed(g: Group, by: String, also: String? = null) {
        (g.members + listOfNotNull(also)).forEach { emit(it, by, "group.changed", JSONObject().put("groupId", g.id)) }
    }

    private fun leave(g: Group, u: String) {
        g.members.remove(u); g.absent.remove(u); g.present.remove(u)
        if (g.members.isEmpty()) { groups.remove(g.id); return }
        if (g.admin == u) g.admin = g.members.first()
        changed(g, u)
    }

    private fun delete(g: Group, by: String) {
        groups.remove(g.id)
        (g.members + g.invited.keys - by).forEach {
            emit(it, by, "group.deleted", JSONObject().put("groupId", g.id).put("groupName", g.name))
        }
    }

    private fun nameOf(id: String) = profiles[id]?.name ?: names[id] ?: ""
    private fun profile(id: String) = profiles[id] ?: throw Fail(404, "unknown account")
    private fun profileJson(id: String) = profiles[id]?.let {
        JSONObject().put("uuid", it.id).put("name", it.name).put("about", it.about).put("image", it.image)
            .put("publicKey", it.publicKey).put("online", id in conns)
    }
    private fun group(b: JSONObject) = groups[b.optString("groupId").toInt()] ?: throw Fail(404, "unknown group")
    private fun member(b: JSONObject) = group(b).also { if (b.optString("me") !in it.members) throw Fail(403, "not a member") }
    private fun admin(b: JSONObject) = group(b).also { if (b.optString("me") != it.admin) throw Fail(403, "not the admin") }

    private fun groupJson(g: Group) = JSONObject().put("id", g.id).put("name", g.name).put("admin", g.admin)
        .put("about", g.about).put("meetingStart", g.start).put("meetingEnd", g.end).put("cancelled", g.cancelled)
        .put("members", JSONArray(g.members)).put("invited", JSONArray(g.invited.keys))
        .put("absent", JSONArray(g.absent)).put("present", JSONArray(g.present))

    private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k)
    private fun JSONObject.long(k: String): Long? = if (isNull(k)) null else getLong(k)
    private fun query(ex: HttpExchange) = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
        val (k, v) = it.split("=", limit = 2); dec(k) to dec(v)
    }
    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun reply(ex: HttpExchange, code: Int, o: JSONObject) {
        val bytes = o.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Runs the stand-in: port from args[0], else NORRITIX_SERVER_PORT, else 8787. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getenv("NORRITIX_SERVER_PORT")?.toInt() ?: 8787
    val server = SystemServer(port).start()
    println("Norritix system server stand-in on ${server.url}")
    Thread.currentThread().join()
}
