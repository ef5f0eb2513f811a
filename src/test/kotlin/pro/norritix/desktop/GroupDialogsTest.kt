/*
 * Runs the group and meeting dialogs against a booted engine and its SystemServer. Each test
 * clicks through a dialog and then uses until to wait for GroupManager's group list to show the
 * change. The engine is booted once in @BeforeAll and stopped after all tests, so groups made by
 * one test remain for the others. Each test therefore looks up its own group by a distinct name.
 */
package pro.norritix.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeRight
import kotlin.test.Test
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import pro.norritix.shared.Engine
import pro.norritix.shared.GroupManager
import pro.norritix.shared.MeetingAlerts
import pro.norritix.shared.MeetingPrefill
import pro.norritix.shared.TestSupport
import pro.norritix.shared.until
import pro.norritix.stubs.SystemServer

/** The group dialogs against the server stand-in, through the running engine. */
@OptIn(ExperimentalTestApi::class)
class GroupDialogsTest {
    companion object {
        lateinit var server: SystemServer

        @BeforeAll @JvmStatic fun setUp() {
            server = TestSupport.bootEngine()
        }

        @AfterAll @JvmStatic fun tearDown() { Engine.stop(); server.stop() }
    }

    @Test fun createGroupDialogCreatesTheGroupInTheEngine() = runComposeUiTest {
        var closed = false
        setContent { CreateGroupDialog { closed = true } }
        onAllNodes(hasSetTextAction())[0].performTextInput("Rowers")
        onNodeWithText("Create group").performClick()
        assertTrue(closed)
        until { GroupManager.groups.value.any { it.name == "Rowers" } }
    }

    @Test fun createMeetingDialogCreatesTheMeetingAndKeepsItsAlerts() = runComposeUiTest {
        // The prefill starts at 4,000,000,000 and lasts 30. The created meeting must end at
        // 4,000,001,800, that is 30 × 60 = 1,800 later, which fits a length in minutes over times
        // counted in seconds.
        setContent { CreateMeetingDialog(MeetingPrefill("Standup", 4_000_000_000L, 30)) {} }
        onNodeWithText("Create meeting").performClick()
        until { GroupManager.groups.value.any { it.name == "Standup" && it.meetingEnd == 4_000_001_800L } }
        // Creating the meeting must also register alerts under the new group's key.
        until { MeetingAlerts.hasAlerts(GroupManager.groups.value.first { it.name == "Standup" }.key) }
    }

    @Test fun groupProfileShowsTheServerRosterAndDeletesTheGroup() = runComposeUiTest {
        GroupManager.create("Hikers", "Up the hill", emptyList(), null, null, null)
        until { GroupManager.groups.value.any { it.name == "Hikers" } }
        val g = GroupManager.groups.value.first { it.name == "Hikers" }
        // The engine group is also added to UiState.groups, marked as admin, before its profile
        // dialog is shown.
        UiState.groups.add(GroupItem(g.id, g.name, isAdmin = true))
        setContent { GroupProfileDialog(g.id, false, {}) }
        // Waits for the roster fetched from the server to show; it has a single member, this
        // identity, labelled "You".
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Members (1)").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("You").assertExists()
        onNodeWithText("Up the hill").assertExists()
        // Deletion sits behind a slide control: it is scrolled into view, swiped right, and then
        // confirmed with "Delete Group".
        onNodeWithText("Slide to delete this Group").performScrollTo().performTouchInput { swipeRight() }
        onNodeWithText("Delete Group").performClick()
        until { GroupManager.groups.value.none { it.id == g.id } }
    }
}
