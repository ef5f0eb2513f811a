/*
 * Persists chat messages as one JSON array file per conversation, and keeps the unread counts of
 * all conversations together in one JSON object. Every write goes through JsonFile, so each file
 * is replaced through a temp file. Conversation keys are URL-encoded into file names, and keys()
 * decodes them again, so listing and loading round-trip. save and load rely on the toJson and
 * fromJson pair, so a field added to ChatMessage needs an entry in both or it is lost on the next
 * save. Search loads every conversation in full, so its cost grows with all stored messages.
 */
package pro.norritix.shared

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conversations on disk: one JSON array of messages per conversation key under chats/ (the file name is
 * the URL-encoded key), and the unread counts in unread.json.
 */
object ChatStore {
    private val unreadFile = JsonFile("unread.json")
    private val chatsDir: File get() = File(DesktopPlatform.dataDir, "chats")

    /**
     * URL-encoding keeps keys that hold path characters inside chats/; for example "a/b" becomes
     * "a%2Fb.json".
     */
    private fun fileOf(key: String) = JsonFile("chats/" + URLEncoder.encode(key, Charsets.UTF_8) + ".json")

    /**
     * A missing or unparsable file reads as an empty array, so an unknown key yields an empty
     * list, and array entries that are not objects are skipped.
     */
    fun load(key: String): List<ChatMessage> = fileOf(key).readArray().let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map(::fromJson)
    }

    fun save(key: String, messages: List<ChatMessage>): Unit = fileOf(key).write(JSONArray(messages.map(::toJson)))

    /**
     * An absent chats/ directory gives an empty list because listFiles returns null there. Temp
     * files of a write in progress end in ".json.tmp", so the ".json" filter leaves them out.
     */
    fun keys(): List<String> = chatsDir.listFiles().orEmpty().map { it.name }.filter { it.endsWith(".json") }
        .map { URLDecoder.decode(it.removeSuffix(".json"), Charsets.UTF_8) }

    /** Deletes the conversation and its unread count. */
    fun delete(key: String) {
        fileOf(key).delete()
        // Passing 0 through setUnread removes the key from unread.json rather than storing a zero.
        setUnread(key, 0)
    }

    /**
     * Every key in unread.json maps to its count; a value that is not a number reads as 0 through
     * optInt.
     */
    fun unread(): Map<String, Int> = unreadFile.readObject().let { o -> o.keySet().associateWith { o.optInt(it) } }

    /** Stores the unread count of [key] (0 removes it). */
    @Synchronized
    fun setUnread(key: String, count: Int) {
        // This reads, modifies and writes back the whole object, and @Synchronized serialises it
        // within this object, so two concurrent updates cannot drop each other's count.
        val o = unreadFile.readObject()
        // Zero or negative counts remove the key, so counts stored through this method are always
        // positive.
        if (count > 0) o.put(key, count) else o.remove(key)
        unreadFile.write(o)
    }

    /** Keys of the conversations whose messages (text, sender, document or contact name) contain every word. */
    fun conversationsMatching(words: List<String>): Set<String> {
        // Words are trimmed and lower-cased, and blanks are dropped; for example [" Foo", ""]
        // becomes ["foo"].
        val wanted = words.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        // With no usable words, nothing matches rather than everything.
        if (wanted.isEmpty()) return emptySet()
        return keys().filterTo(HashSet()) { key ->
            val text = load(key).joinToString("\n") { m ->
                listOfNotNull(m.text, m.senderName, m.docName, m.contactName).joinToString("\n")
            }.lowercase()
            // This is a substring test on the joined lower-cased text, so "ann" matches "Joanna".
            // Different words may be found in different messages of the same conversation.
            wanted.all { it in text }
        }
    }

    /** Wipes every conversation and the unread counts. */
    fun clearAll() {
        // This removes every conversation file; unread.json lies outside chats/, so it is deleted
        // separately.
        chatsDir.deleteRecursively()
        unreadFile.delete()
    }

    /**
     * Each field is stored under its own property name. JSONObject.put drops a key whose value is
     * null, and fromJson then reads that key back as null through str and n.
     */
    fun toJson(m: ChatMessage): JSONObject = JSONObject()
        .put("id", m.id).put("text", m.text).put("mine", m.mine).put("at", m.at).put("system", m.system)
        .put("alert", m.alert).put("senderName", m.senderName).put("senderCode", m.senderCode)
        .put("imageBase64", m.imageBase64).put("sent", m.sent).put("read", m.read).put("edited", m.edited)
        .put("reaction", m.reaction).put("norritixReaction", m.norritixReaction)
        .put("groupReactions", JSONArray(m.groupReactions.map {
            // A member's norritixId is stored under "id", which is the key fromJson reads back.
            JSONObject().put("id", it.norritixId).put("name", it.name).put("emoji", it.emoji)
        }))
        .put("friendRequest", m.friendRequest).put("groupInvite", m.groupInvite).put("groupId", m.groupId)
        .put("groupName", m.groupName).put("meetingStart", m.meetingStart).put("meetingEnd", m.meetingEnd)
        .put("meetingSeries", m.meetingSeries?.let(MeetingSeries::json))
        .put("quotedAuthorName", m.quotedAuthorName).put("quotedText", m.quotedText).put("quotedForward", m.quotedForward)
        .put("quotedImageBase64", m.quotedImageBase64).put("docId", m.docId).put("docName", m.docName)
        .put("docSize", m.docSize).put("videoId", m.videoId).put("pollId", m.pollId).put("audioBase64", m.audioBase64)
        .put("audioDuration", m.audioDuration).put("latitude", m.latitude).put("longitude", m.longitude)
        .put("liveUntil", m.liveUntil).put("locationEnded", m.locationEnded).put("contactName", m.contactName)
        .put("pending", m.pending).put("senderId", m.senderId)

    /**
     * Missing keys fall back to defaults: id and text become "", booleans false and at 0, while
     * the nullable fields come back null.
     */
    fun fromJson(o: JSONObject): ChatMessage {
        // Any JSON number is accepted and converted by the caller, so a value stored as an integer
        // still reads as a Double or Long. A key that does not hold a number gives null.
        fun n(k: String) = o.opt(k) as? Number
        // A missing array gives no reactions, and entries that are not objects are skipped instead
        // of failing.
        val reactions = o.optJSONArray("groupReactions")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .map { MemberReaction(it.optString("id"), it.optString("name"), it.optString("emoji")) }
        }.orEmpty()
        return ChatMessage(
            id = o.optString("id"), text = o.optString("text"), mine = o.optBoolean("mine"), at = o.optLong("at"),
            system = o.optBoolean("system"), alert = o.optBoolean("alert"), senderName = o.str("senderName"),
            senderCode = o.str("senderCode"), imageBase64 = o.str("imageBase64"), sent = o.optBoolean("sent"),
            read = o.optBoolean("read"), edited = o.optBoolean("edited"), reaction = o.str("reaction"),
            norritixReaction = o.str("norritixReaction"), groupReactions = reactions,
            friendRequest = o.optBoolean("friendRequest"), groupInvite = o.optBoolean("groupInvite"),
            groupId = n("groupId")?.toInt(), groupName = o.str("groupName"), meetingStart = n("meetingStart")?.toLong(),
            meetingEnd = n("meetingEnd")?.toLong(),
            meetingSeries = MeetingSeries.of(o.optJSONObject("meetingSeries")),
            quotedAuthorName = o.str("quotedAuthorName"), quotedText = o.str("quotedText"),
            quotedForward = o.optBoolean("quotedForward"), quotedImageBase64 = o.str("quotedImageBase64"),
            docId = o.str("docId"), docName = o.str("docName"), docSize = n("docSize")?.toInt(), videoId = o.str("videoId"),
            pollId = n("pollId")?.toInt(), audioBase64 = o.str("audioBase64"), audioDuration = n("audioDuration")?.toDouble(),
            latitude = n("latitude")?.toDouble(), longitude = n("longitude")?.toDouble(),
            liveUntil = n("liveUntil")?.toDouble(), locationEnded = o.optBoolean("locationEnded"),
            contactName = o.str("contactName"), pending = o.optBoolean("pending"), senderId = o.str("senderId"),
        )
    }
}
