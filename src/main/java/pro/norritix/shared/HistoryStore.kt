/*
 * Defines the kinds of history lines, the line record, and a store that keeps the lines newest
 * first in a state flow mirrored to history.json. The store's add, remove, clear and stampSystems
 * methods are synchronized. Except clear, they load the file lazily through ensureLoaded, and all
 * of them write the whole list through save, which sets the flow before writing the file.
 * shownName prefers the live group or friend name over the recorded one.
 */
package pro.norritix.shared

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** What a history line records; [label] is its localized line. */
enum class HistoryKind(private val text: String) {
    /**
     * Entries are persisted by name, so renaming one makes its stored lines unknown, and
     * ensureLoaded then drops them.
     */
    CHAT("Chat"), AUDIO_IN("Incoming audio call"), AUDIO_OUT("Outgoing audio call"), VIDEO_IN("Incoming video call"),
    VIDEO_OUT("Outgoing video call"), MISSED_AUDIO("Missed audio call"), MISSED_VIDEO("Missed video call"),
    MISSED_GROUP("Missed group call"),
    GROUP_CREATED("Group created"), GROUP_INVITED("Group invitation sent"), GROUP_INVITE_RESENT("Group invitation resent"),
    GROUP_INVITE_RECEIVED("Group invitation received"), GROUP_ENTERED("Joined the group"), GROUP_LEFT("Left the group"),
    GROUP_DELETED("Group deleted"), GROUP_MEMBER_REMOVED("Member removed"), GROUP_REMOVED_BY_ADMIN("Removed by the admin"),
    MEETING_CREATED("Meeting created"), MEETING_ACCEPTED("Meeting accepted"), MEETING_CANCELLED("Meeting cancelled"),
    MEETING_ABSENT("Can't attend the meeting"), MEETING_ATTEND("Attending the meeting"), MEETING_PAST("Meeting ended"),
    MEETING_INVITED("Meeting invitation sent"), MEETING_INVITE_RESENT("Meeting invitation resent"),
    MEETING_INVITE_RECEIVED("Meeting invitation received"), MEETING_ENTERED("Entered the meeting"),
    MEETING_LEFT("Left the meeting"), MEETING_MEMBER_REMOVED("Participant removed"),
    MEETING_REMOVED_BY_ORGANIZER("Removed by the organizer");

    val isMeeting: Boolean get() = name.startsWith("MEETING_")
    /** A group event, or a missed group call. */
    val isGroup: Boolean get() = name.startsWith("GROUP_") || this == MISSED_GROUP
    val isMissed: Boolean get() = name.startsWith("MISSED_")
    val label: String get() = L(text)
}

/** One line of the history. [norritixId] is the peer id, or the group's conversation key. */
data class HistoryEvent(
    val id: String,
    val norritixId: String,
    val name: String,
    val kind: HistoryKind,
    val at: Long,
    val groupId: Int?,
    val systemId: String? = null,
    val systemName: String? = null,
    val systemColor: String? = null,
    val meetingStart: Long? = null,
    val avatarB64: String? = null,
    val contactUuid: String? = null,
) {
    val label: String get() = kind.label
}

/** The chat, call, group and meeting history, newest first, persisted in history.json. */
object HistoryStore {
    private val file = JsonFile("history.json")
    /**
     * clear also sets this, so a store emptied before any read never loads the old file
     * afterwards.
     */
    private var loaded = false
    val events: MutableStateFlow<List<HistoryEvent>> = MutableStateFlow(emptyList())

    @Synchronized
    fun ensureLoaded() {
        if (loaded) return
        loaded = true
        val a = file.readArray()
        // Array items that are not objects, and lines whose kind is not an entry name, are
        // skipped.
        events.value = (0 until a.length()).mapNotNull { a.optJSONObject(it) }.mapNotNull { o ->
            val kind = HistoryKind.entries.firstOrNull { it.name == o.optString("kind") } ?: return@mapNotNull null
            HistoryEvent(o.optString("id"), o.optString("norritixId"), o.optString("name"), kind, o.optLong("at"),
                (o.opt("groupId") as? Number)?.toInt(), o.str("systemId"), o.str("systemName"), o.str("systemColor"),
                (o.opt("meetingStart") as? Number)?.toLong(), o.str("avatarB64"), o.str("contactUuid"))
        }
    }

    /** Records an event (newest first) and persists; a CHAT event replaces the earlier CHAT event of the same conversation. */
    @Synchronized
    fun add(norritixId: String, name: String, kind: HistoryKind, groupId: Int? = null, systemId: String? = null,
            meetingStart: Long? = null, contactUuid: String? = null): HistoryEvent {
        ensureLoaded()
        // Falls back to the default system when byId finds nothing, so every new line carries a
        // system name and colour.
        val sys = NorritixSystems.byId(systemId) ?: NorritixSystems.defaultSystem()
        val ev = HistoryEvent(UUID.randomUUID().toString(), norritixId, name, kind, System.currentTimeMillis(), groupId,
            sys.id, sys.name, sys.colorHex, meetingStart, contactUuid = contactUuid)
        // Keeps at most one CHAT line per conversation: adding a CHAT for X drops X's older CHAT
        // line, while other kinds accumulate.
        val rest = if (kind == HistoryKind.CHAT) events.value.filterNot { it.kind == HistoryKind.CHAT && it.norritixId == norritixId }
        else events.value
        save(listOf(ev) + rest)
        return ev
    }

    @Synchronized
    fun remove(ids: Set<String>) {
        ensureLoaded()
        // Ids that match no line are ignored; the file is rewritten even when nothing was removed.
        save(events.value.filterNot { it.id in ids })
    }

    @Synchronized
    fun clear() {
        loaded = true
        save(emptyList())
    }

    /** The current name: the friend's or the group's when still known, else the recorded one. */
    fun shownName(ev: HistoryEvent): String {
        // Group lines look up the group by id, others the friend by norritixId.
        val now = if (ev.groupId != null) GroupManager.byId(ev.groupId)?.name else FriendManager.nameOf(ev.norritixId)
        // A blank or missing current name falls back to the recorded one.
        return now?.takeIf { it.isNotBlank() } ?: ev.name
    }

    /** Fills the missing system name and colour of events from the known systems. */
    @Synchronized
    fun stampSystems() {
        ensureLoaded()
        val stamped = events.value.map { ev ->
            val sys = (if (ev.systemId == null) NorritixSystems.defaultSystem() else NorritixSystems.byId(ev.systemId))
            if (sys == null) ev else ev.copy(systemName = ev.systemName ?: sys.name, systemColor = ev.systemColor ?: sys.colorHex)
        }
        // Writes only when some line gained a name or colour.
        if (stamped != events.value) save(stamped)
    }

    private fun save(list: List<HistoryEvent>) {
        events.value = list
        file.write(JSONArray(list.map {
            JSONObject().put("id", it.id).put("norritixId", it.norritixId).put("name", it.name).put("kind", it.kind.name)
                .put("at", it.at).put("groupId", it.groupId).put("systemId", it.systemId).put("systemName", it.systemName)
                .put("systemColor", it.systemColor).put("meetingStart", it.meetingStart).put("avatarB64", it.avatarB64)
                .put("contactUuid", it.contactUuid)
        }))
    }
}
