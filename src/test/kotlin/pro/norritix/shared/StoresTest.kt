/*
 * Checks that HistoryStore and ChatStore write what they hold to files under norritix.home, which
 * points at a fresh temporary folder for this class. storedIds reads history.json through
 * JsonFile, so the history assertions check the file itself rather than the in-memory list.
 */
package pro.norritix.shared

import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.json.JSONObject
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** History and chat persistence. */
class StoresTest {
    companion object {
        @JvmStatic @BeforeAll
        fun home() {
            System.setProperty("norritix.home", Files.createTempDirectory("stores").toString())
        }
    }

    /** What the next start reads back. */
    private fun storedIds() = JsonFile("history.json").readArray().let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

    @Test
    fun historyRemovalAndClearingArePersisted() {
        HistoryStore.add("peer-1", "Anna", HistoryKind.CHAT)
        val chat = HistoryStore.add("peer-1", "Anna", HistoryKind.CHAT)
        val missed = HistoryStore.add("group-7", "Club", HistoryKind.MISSED_GROUP, groupId = 7)
        // Three adds leave two entries, newest first: the repeat for peer-1 with CHAT keeps only
        // the later event's id.
        assertEquals(listOf(missed.id, chat.id), storedIds())
        assertEquals("Norritix", missed.systemName)
        HistoryStore.remove(setOf(chat.id))
        assertEquals(listOf(missed.id), storedIds())
        HistoryStore.clear()
        assertEquals(emptyList(), storedIds())
        assertTrue(HistoryStore.events.value.isEmpty())
    }

    @Test
    fun chatMessagesRoundTripAndAreFoundByWords() {
        val m = ChatMessage("m1", "Meet at the Harbour", mine = false, at = 5L, senderName = "Bram", docName = "plan.pdf",
            groupReactions = listOf(MemberReaction("u1", "Anna", "👍")), groupId = 7, meetingStart = 100L,
            meetingSeries = MeetingSeriesInfo(7, 4), docSize = 12, audioDuration = 1.5, latitude = 48.85,
            liveUntil = 99.0, pending = true, senderId = "u2")
        // The round trip through a string covers every optional field set on m, and the assertion
        // compares the copies by value.
        assertEquals(m, ChatStore.fromJson(JSONObject(ChatStore.toJson(m).toString())))
        ChatStore.save("group-7@sys", listOf(m))
        ChatStore.save("peer-1", listOf(m.copy(id = "m2", text = "harbour", senderName = null, docName = null)))
        // Matching ignores case and needs every word to match. plan appears only in group-7's
        // document name, so peer-1, which has no document, drops out.
        assertEquals(setOf("group-7@sys"), ChatStore.conversationsMatching(listOf("HARBOUR", "plan")))
        assertEquals(setOf("group-7@sys", "peer-1"), ChatStore.conversationsMatching(listOf("harbour")))
        ChatStore.clearAll()
        assertTrue(ChatStore.conversationsMatching(listOf("harbour")).isEmpty())
    }
}
