package pro.norritix.shared

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.json.JSONArray
import org.json.JSONObject

/**
 * REST client of the default system's server ([baseUrl]). GET calls take query parameters, POST calls a JSON
 * body; `me` is the caller's norritixId. A non-2xx answer is a failure carrying the server's error text.
 */
object SouverainsApi {
    /** Base URL of the default system's server, e.g. http://localhost:8787 (set by Engine from NorritixSystems). */
    @Volatile var baseUrl: String = ""

    /**
     * A person on a system: a friend, a group member or someone looked up. [name] is what I call them
     * (my alias, else [accountName]); [status] is their about text; [active] = friendship accepted;
     * [presence] = connected right now; [absent] = member who said they can't attend the meeting.
     */
    data class NorritixProfile(
        val uuid: String,
        val name: String,
        val publicKey: String = "",
        val imageBase64: String? = null,
        val aboutMe: String = "",
        val accountName: String = name,
        val active: Boolean = true,
        val unread: Int = 0,
        val presence: Presence = Presence.OFFLINE,
        val absent: Boolean = false,
        val systemId: String? = null,
        val since: Long = 0L,
    ) {
        val norritixId: String get() = uuid
        val status: String get() = aboutMe
        val photo: String? get() = imageBase64
    }

    enum class Presence { OFFLINE, ONLINE }

    /** About images (and video posters, [isVideo]) of a profile, in display order. */
    data class NorritixImages(val images: List<String>, val isVideo: List<Boolean>)

    /**
     * A group or meeting. Meeting times are epoch seconds; [meetingActive] false = the meeting was
     * cancelled; [meetingPresent] = how many members are in the running meeting; [cantAttend] = I said
     * I can't attend; [inMeeting] = I am among the present members. [key] is the conversation key,
     * ChatManager.groupKey(id, systemId).
     */
    data class GroupProfile(
        val id: Int,
        val name: String,
        val adminUuid: String,
        val aboutUs: String = "",
        val imageBase64: String? = null,
        val systemId: String? = null,
        val meetingStart: Long? = null,
        val meetingEnd: Long? = null,
        val meetingActive: Boolean = true,
        val cantAttend: Boolean = false,
        val meetingPresent: Int = 0,
        val members: List<String> = emptyList(),
        val inMeeting: Boolean = false,
    ) {
        val key: String get() = ChatManager.groupKey(id, systemId)
        /** While the meeting runs: I am not in it now; before it: I said I can't attend. */
        val meetingAbsent: Boolean get() = if (meetingIsRunning()) !inMeeting else cantAttend
    }

    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /** One JSON request to [base] (GET without [body], else POST); throws on HTTP errors. */
    internal suspend fun request(base: String, path: String, body: JSONObject? = null): JSONObject = runInterruptible(Dispatchers.IO) {
        val b = HttpRequest.newBuilder(URI.create(base.trimEnd('/') + path)).timeout(Duration.ofSeconds(60))
        if (body == null) b.GET()
        else b.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        val r = http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        val o = r.body().takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject()
        if (r.statusCode() !in 200..299) throw IOException("HTTP ${r.statusCode()} on $path: ${o.optString("error")}")
        o
    }

    private suspend fun get(path: String, vararg q: Pair<String, Any>): JSONObject =
        request(baseUrl, path + q.joinToString("&", "?") { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), Charsets.UTF_8) })

    private suspend fun post(path: String, me: String, vararg fields: Pair<String, Any?>): JSONObject =
        request(baseUrl, path, JSONObject().put("me", me).also { o -> fields.forEach { (k, v) -> o.put(k, v) } })

    /** runCatching that lets cancellation through and logs failures. */
    internal suspend fun <T> result(what: String, block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("SouverainsApi", "$what: ${e.message}")
        Result.failure(e)
    }

    private fun JSONArray?.strings(): List<String> = this?.map { it.toString() } ?: emptyList()

    private fun profileOf(o: JSONObject) = NorritixProfile(
        uuid = o.getString("uuid"), name = o.optString("name"), publicKey = o.optString("publicKey"),
        imageBase64 = o.str("image"), aboutMe = o.optString("about"),
        presence = if (o.optBoolean("online")) Presence.ONLINE else Presence.OFFLINE, absent = o.optBoolean("absent"),
    )

    private fun groupOf(o: JSONObject, me: String) = GroupProfile(
        id = o.getInt("id"), name = o.getString("name"), adminUuid = o.getString("admin"), aboutUs = o.optString("about"),
        systemId = NorritixSystems.defaultSystem().id, meetingStart = o.long("meetingStart"), meetingEnd = o.long("meetingEnd"),
        meetingActive = !o.optBoolean("cancelled"), cantAttend = me in o.optJSONArray("absent").strings(),
        meetingPresent = o.optJSONArray("present")?.length() ?: 0, members = o.optJSONArray("members").strings(),
        inMeeting = me in o.optJSONArray("present").strings(),
    )

    // ---- profiles ----
    suspend fun publishProfile(me: String, name: String, aboutMe: String, imageBase64: String?, publicKey: String): Result<Unit> =
        result("publishProfile") { post("/profile", me, "name" to name, "about" to aboutMe, "image" to imageBase64, "publicKey" to publicKey); Unit }

    /**
     * Offers link [code] on the default system's server and waits until a phone completes it: the phone's
     * identity, or null once the code expired.
     */
    suspend fun awaitLink(code: String): Result<NorritixProfile?> = result("awaitLink") {
        val base = NorritixSystems.defaultSystem().url
        var o: JSONObject
        do o = request(base, "/link/wait", JSONObject().put("code", code)) while (!o.has("uuid") && !o.has("expired"))
        if (o.has("uuid")) profileOf(o) else null
    }

    suspend fun getNorritix(norritixId: String, me: String): Result<NorritixProfile> =
        result("getNorritix") { profileOf(get("/profile", "id" to norritixId, "me" to me)) }

    suspend fun norritixImages(norritixId: String, me: String): NorritixImages =
        result("norritixImages") {
            val o = get("/profile/images", "id" to norritixId, "me" to me)
            NorritixImages(o.getJSONArray("images").strings(), o.getJSONArray("isVideo").map { it == true })
        }.getOrElse { NorritixImages(emptyList(), emptyList()) }

    suspend fun addProfileImage(me: String, imageBase64: String): Result<Unit> =
        result("addProfileImage") { post("/profile/image", me, "image" to imageBase64); Unit }

    /** Puts a video (shown by its [coverBase64] poster) at [index] of my about items, or replaces the item there. */
    suspend fun addProfileVideo(me: String, videoBase64: String, coverBase64: String, index: Int, replacing: Boolean): Result<Unit> =
        result("addProfileVideo") {
            post("/profile/video", me, "video" to videoBase64, "cover" to coverBase64, "index" to index, "replacing" to replacing); Unit
        }

    /** The video of about item [orderNo] (0-based), or null. */
    suspend fun getAdditionalVideo(norritixId: String, orderNo: Int, me: String): String? =
        result("getAdditionalVideo") { get("/profile/video", "id" to norritixId, "orderNo" to orderNo, "me" to me).getString("video") }.getOrNull()

    /** [order] lists the old indices of the about items in their new order, e.g. "1,0,2". */
    suspend fun updateImageOrder(me: String, order: String): Result<Unit> =
        result("updateImageOrder") { post("/profile/order", me, "order" to order); Unit }

    suspend fun reportNorritix(me: String, norritixId: String, reason: String): Result<Unit> =
        result("report") { post("/report", me, "id" to norritixId, "reason" to reason); Unit }

    /** Throws on failure. */
    suspend fun deleteNorritix(me: String) {
        post("/account/delete", me)
    }

    // ---- documents and videos sent in chats ----
    suspend fun putChatDoc(me: String, b64: String, name: String): Result<String> =
        result("putChatDoc") { post("/docs", me, "data" to b64, "name" to name).getString("id") }

    /** (base64, name) */
    suspend fun getChatDoc(docId: String, norritixId: String): Result<Pair<String, String>> =
        result("getChatDoc") { get("/docs", "id" to docId, "me" to norritixId).let { it.getString("data") to it.optString("name") } }

    // ---- groups and meetings ----
    suspend fun getGroups(me: String): Result<List<GroupProfile>> =
        result("getGroups") { get("/groups", "me" to me).getJSONArray("groups").map { groupOf(it as JSONObject, me) } }

    suspend fun getGroupMembers(me: String, groupId: Int): Result<List<NorritixProfile>> =
        result("getGroupMembers") { get("/groups/members", "me" to me, "groupId" to groupId).getJSONArray("members").map { profileOf(it as JSONObject) } }

    suspend fun createGroup(me: String, name: String, aboutUs: String, meetingStart: Long?, meetingEnd: Long?): Result<GroupProfile> =
        result("createGroup") {
            groupOf(post("/groups", me, "name" to name, "about" to aboutUs, "meetingStart" to meetingStart, "meetingEnd" to meetingEnd), me)
        }

    /** Invites [uuids]; [series] is the meeting's repetition, handed on with the invite. */
    suspend fun inviteToGroup(me: String, groupId: Int, uuids: List<String>, note: String, series: MeetingSeriesInfo? = null): Result<Unit> =
        groupCall("invite", me, groupId, "uuids" to JSONArray(uuids), "note" to note, "series" to series?.let(MeetingSeries::json))

    /** My open invitations. */
    suspend fun getInvites(me: String): Result<List<GroupInvite>> = result("getInvites") {
        get("/invites", "me" to me).getJSONArray("invites").map {
            val o = it as JSONObject
            GroupInvite(
                from = o.getString("from"), inviterName = o.optString("fromName"), at = o.getLong("at"),
                groupName = o.getString("groupName"), groupId = o.getInt("groupId"), meetingStart = o.long("meetingStart"),
                meetingEnd = o.long("meetingEnd"), meetingSeries = MeetingSeries.of(o.optJSONObject("series")),
            )
        }
    }

    suspend fun joinGroup(me: String, groupId: Int): Result<GroupProfile> =
        result("joinGroup") { groupOf(post("/groups/join", me, "groupId" to groupId), me) }

    suspend fun declineGroup(me: String, groupId: Int): Result<Unit> = groupCall("decline", me, groupId)
    suspend fun leaveGroup(me: String, groupId: Int): Result<Unit> = groupCall("leave", me, groupId)
    suspend fun deleteGroup(me: String, groupId: Int): Result<Unit> = groupCall("delete", me, groupId)
    suspend fun cancelMeeting(me: String, groupId: Int): Result<Unit> = groupCall("cancel", me, groupId)
    suspend fun removeMember(me: String, groupId: Int, uuid: String): Result<Unit> = groupCall("remove", me, groupId, "uuid" to uuid)
    suspend fun cancelInvite(me: String, groupId: Int, uuid: String): Result<Unit> = groupCall("uninvite", me, groupId, "uuid" to uuid)
    suspend fun updateAbout(me: String, groupId: Int, about: String): Result<Unit> = groupCall("about", me, groupId, "about" to about)
    suspend fun updateMeeting(me: String, groupId: Int, start: Long, end: Long): Result<Unit> =
        groupCall("meeting", me, groupId, "start" to start, "end" to end)
    /** attending = false puts me in the meeting's absent set. */
    suspend fun setAttendance(me: String, groupId: Int, attending: Boolean): Result<Unit> =
        groupCall("attendance", me, groupId, "attending" to attending)
    /** Whether I am in the running meeting right now (counted in meetingPresent). */
    suspend fun setMeetingPresence(me: String, groupId: Int, present: Boolean): Result<Unit> =
        groupCall("presence", me, groupId, "present" to present)

    private suspend fun groupCall(action: String, me: String, groupId: Int, vararg fields: Pair<String, Any?>): Result<Unit> =
        result("group $action") { post("/groups/$action", me, "groupId" to groupId, *fields); Unit }
}
