package pro.norritix.shared

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Conversations (keys) whose banners are muted, persisted in muted.json. */
object ContactMute {
    private val file = JsonFile("muted.json")
    private val state by lazy {
        val a = file.readArray()
        MutableStateFlow((0 until a.length()).map { a.optString(it) }.toSet())
    }
    val muted: StateFlow<Set<String>> get() = state
    fun isMuted(key: String?): Boolean = key != null && key in state.value

    @Synchronized
    fun setMuted(key: String, muted: Boolean) {
        state.value = if (muted) state.value + key else state.value - key
        file.write(JSONArray(state.value))
    }
}

private typealias Profile = SouverainsApi.NorritixProfile

/** Per-group key "groupId@systemId" (no system = the default system). */
private fun groupSlot(groupId: Int, systemId: String?) = "$groupId@${systemId ?: NorritixSystems.defaultSystem().id}"

/** People I invited to a group who have not joined yet, persisted in pending_invites.json. */
object PendingInvites {
    private val file = JsonFile("pending_invites.json")

    fun pending(groupId: Int, systemId: String?): List<Profile> {
        val a = file.readObject().optJSONArray(groupSlot(groupId, systemId)) ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            Profile(it.optString("uuid"), it.optString("name"),
                imageBase64 = it.str("imageBase64"))
        }
    }

    /** Adds (or refreshes) invitees. */
    fun add(groupId: Int, systemId: String?, invitees: List<Profile>) = change(groupId, systemId) { list ->
        list.filter { p -> invitees.none { it.uuid.equals(p.uuid, ignoreCase = true) } } + invitees
    }

    /** Drops the invitees who are now members ([presentUuids]). */
    fun prune(groupId: Int, systemId: String?, presentUuids: Set<String>) = change(groupId, systemId) { list ->
        val present = presentUuids.map { it.lowercase() }.toSet()
        list.filter { it.uuid.lowercase() !in present }
    }

    fun remove(groupId: Int, systemId: String?, uuid: String) = prune(groupId, systemId, setOf(uuid))

    @Synchronized
    private fun change(groupId: Int, systemId: String?, edit: (List<Profile>) -> List<Profile>) {
        val list = edit(pending(groupId, systemId))
        val o = file.readObject()
        val slot = groupSlot(groupId, systemId)
        if (list.isEmpty()) o.remove(slot)
        else o.put(slot, JSONArray(list.map { JSONObject().put("uuid", it.uuid).put("name", it.name).put("imageBase64", it.imageBase64) }))
        file.write(o)
    }
}

/** The repetition of meetings created as a series, persisted in meeting_series.json. */
object MeetingSeries {
    private val file = JsonFile("meeting_series.json")

    fun get(groupId: Int, systemId: String?): MeetingSeriesInfo? = of(file.readObject().optJSONObject(groupSlot(groupId, systemId)))

    @Synchronized
    fun set(groupId: Int, systemId: String?, info: MeetingSeriesInfo?) {
        val o = file.readObject()
        val slot = groupSlot(groupId, systemId)
        if (info == null) o.remove(slot) else o.put(slot, json(info))
        file.write(o)
    }

    /** A series as stored here and in chat messages. */
    internal fun json(info: MeetingSeriesInfo): JSONObject = JSONObject().put("everyDays", info.everyDays).put("count", info.count)
    internal fun of(o: JSONObject?): MeetingSeriesInfo? = o?.let { MeetingSeriesInfo(it.optInt("everyDays"), it.optInt("count")) }
}

/** Whether the app window has the focus. */
object AppFocus {
    private val state = MutableStateFlow(true)
    val foreground: StateFlow<Boolean> get() = state
    fun setForeground(foreground: Boolean) {
        state.value = foreground
    }
}
