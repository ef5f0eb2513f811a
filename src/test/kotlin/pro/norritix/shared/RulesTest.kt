/*
 * Exercises rule and text functions: meeting phases from start, end and now, alert times inside a
 * time window, translation through L, and the friend or contact wording through W. Before any test
 * runs, norritix.home points at a fresh temporary folder. The tests that switch the app language
 * or Wording.useFriend set them back at their end, because both settings are process-wide.
 */
package pro.norritix.shared

import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import pro.norritix.shared.MeetingRules.Phase

/** Meeting phases and alert times, texts and wording. */
class RulesTest {
    companion object {
        @JvmStatic @BeforeAll
        fun home() {
            System.setProperty("norritix.home", Files.createTempDirectory("rules").toString())
        }
    }

    @Test
    fun meetingPhasesChangeAtStartAndEnd() {
        // Times here are in seconds. The meeting runs from s to s + 1800, OPEN includes the start,
        // and PAST begins exactly at the end, so s + 1799 is still OPEN.
        val s = 1_000_000L
        assertEquals(Phase.UPCOMING, MeetingRules.phase(s, s + 1800, s - 1))
        assertEquals(Phase.OPEN, MeetingRules.phase(s, s + 1800, s))
        assertEquals(Phase.OPEN, MeetingRules.phase(s, s + 1800, s + 1799))
        assertEquals(Phase.PAST, MeetingRules.phase(s, s + 1800, s + 1800))
        // no end: the meeting lasts TERM minutes
        assertEquals(Phase.OPEN, MeetingRules.phase(s, null, s + MeetingRules.TERM * 60 - 1))
        assertEquals(Phase.PAST, MeetingRules.phase(s, null, s + MeetingRules.TERM * 60))
        // With meetingActive false the group reports CANCELLED even though a start is set.
        val cancelled = SouverainsApi.GroupProfile(1, "Standup", "a", meetingStart = s, meetingActive = false)
        assertEquals(Phase.CANCELLED, cancelled.meetingPhase())
    }

    @Test
    fun alertsFallTheirMinutesBeforeActiveMeetings() {
        val start = 2_000_000L
        val g = SouverainsApi.GroupProfile(3, "Standup", "a", meetingStart = start)
        val cancelled = g.copy(id = 4, meetingActive = false)
        // Alert sets are keyed by the group's key, and only the active group yields alerts, at 15
        // and 0 minutes before its start: 2,000,000 s is 2,000,000,000 ms, giving 1,999,100,000
        // and 2,000,000,000. The cancelled group and Club, which has no meeting, add nothing.
        val alerts = mapOf(g.key to MeetingAlertSet(15, 0), cancelled.key to MeetingAlertSet(5, null))
        val groups = listOf(g, cancelled, SouverainsApi.GroupProfile(5, "Club", "a"))
        val all = MeetingAlerts.dueAlerts(groups, alerts, 0, Long.MAX_VALUE)
        assertEquals(listOf(start * 1000 - 15 * 60_000, start * 1000), all.map { it.atMs })
        // the window is (from, to]
        assertEquals(listOf(0), MeetingAlerts.dueAlerts(groups, alerts, start * 1000 - 1, start * 1000).map { it.minutes })
        // With from equal to the start, even the 0-minute alert at exactly start * 1000 falls
        // outside the window, which leaves nothing.
        assertTrue(MeetingAlerts.dueAlerts(groups, alerts, start * 1000, Long.MAX_VALUE).isEmpty())
    }

    @Test
    fun textsTranslateFillPlaceholdersAndFallBack() {
        assertEquals("Screen 2", L("Screen {0}", 2))
        // A null argument fills its placeholder with nothing, which leaves the leading space.
        assertEquals(" of 3", L("{0} of {1}", null, 3))
        AppLanguageStore.set(AppLanguage.FRENCH)
        // The language is chosen first and the store started afterwards; the two assertions below
        // expect French texts from then on.
        AppLanguageStore.start()
        assertEquals("Écran 2", L("Screen {0}", 2))
        // A text with no French entry keeps its English wording, still with its placeholder
        // filled.
        assertEquals("Not translated 3", L("Not translated {0}", 3))
        AppLanguageStore.set(AppLanguage.ENGLISH)
    }

    @Test
    fun wordingTurnsFriendsIntoContacts() {
        assertEquals("Friends", W("Friends"))
        Wording.useFriend = false
        assertEquals("Contacts", W("Friends"))
        assertEquals("Name for this contact", W("Name for this friend"))
        // With useFriend off, W returns its second argument for this text.
        assertEquals("Slide to remove Bo", W("Slide to unfriend Bo", "Slide to remove Bo"))
        Wording.useFriend = true
    }
}
