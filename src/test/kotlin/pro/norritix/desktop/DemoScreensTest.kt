/*
 * Exercises the screens and dialogs on demo data, with no identity and no engine. UiState.loadDemo
 * fills friends, groups, history and chat transcripts, and each test renders one composable, then
 * asserts on the visible text and on the stores behind it. The companion's init points
 * norritix.home at a fresh temporary directory before any instance exists, so store files are
 * written there. Several tests put shared UiState back at their end (pending requests, dialog,
 * filter, open chat, default system), because the other tests read the same state.
 */
package pro.norritix.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import pro.norritix.shared.HistoryEvent
import pro.norritix.shared.HistoryKind
import pro.norritix.shared.HistoryStore
import pro.norritix.shared.NorritixSystems

/** Screens and dialogs in the local (no identity) mode, on the PEERS_DEMO data. */
@OptIn(ExperimentalTestApi::class)
class DemoScreensTest {
    companion object {
        /**
         * Set in the companion's init, which runs when the class loads and so before the instance
         * init calls loadDemo.
         */
        init { System.setProperty("norritix.home", Files.createTempDirectory("demo-screens").toString()) }
    }

    /**
     * Runs once per test instance, which under JUnit's default lifecycle means before each test.
     */
    init { UiState.loadDemo() }

    @Test fun historyListsEventsAndDeletesOne() = runComposeUiTest {
        setContent { HistoryScreen() }
        onNodeWithText("Chen Wei").assertExists()
        onNodeWithText("Bram").performMouseInput { rightClick() }
        onNodeWithText("Delete").performClick()
        waitForIdle()
        onNodeWithText("Bram").assertDoesNotExist()
        // The store itself must lose the deleted event, not only the list on screen: h1, h3 and h4
        // remain, in that order.
        assertEquals(listOf("h1", "h3", "h4"), HistoryStore.events.value.map { it.id })
    }

    @Test fun historySearchFiltersByName() = runComposeUiTest {
        setContent { HistoryScreen() }
        // The query is typed in upper case while the shown name is "Chen Wei", so the search must
        // ignore case.
        onNode(hasSetTextAction()).performTextInput("CHEN")
        onNodeWithText("Chen Wei").assertExists()
        onNodeWithText("Anna").assertDoesNotExist()
    }

    /**
     * Checks the swipe callback on plain state without any UI; open holds the id of the single row
     * that is swiped open.
     */
    @Test fun swipeCloseOfAnotherRowKeepsTheOpenOne() {
        val a = HistoryEvent("a", "x", "A", HistoryKind.CHAT, 1L, null)
        val b = a.copy(id = "b")
        val open = mutableStateOf<String?>(null)
        // Opening row a sets open to "a". Closing row b must then leave it alone, because b is not
        // the open row, and only closing a itself resets it to null.
        HistorySwipeCallback(a, open)(true)
        HistorySwipeCallback(b, open)(false)
        assertEquals("a", open.value)
        HistorySwipeCallback(a, open)(false)
        assertNull(open.value)
    }

    @Test fun friendsScreenShowsFriendsGroupsAndAPendingRequest() = runComposeUiTest {
        // The request is added straight to UiState so that it shows among the demo friends; it is
        // cleared again at the end, together with the dialog.
        UiState.pendingRequests += IncomingRequest(norritixId = "f-eve", name = "Eve", status = "Met at the ride")
        setContent { FriendsScreen() }
        onNodeWithText("Anna").assertExists()
        onNodeWithText("Cycling club").assertExists()
        onNodeWithText("Eve").assertExists()
        onNodeWithText("wants to chat with you").assertExists()
        onNodeWithText("Create group").performClick()
        // The button sets UiState.dialog to CreateGroup; the test resets it to null afterwards.
        assertEquals(Dialog.CreateGroup, UiState.dialog)
        UiState.dialog = null
        UiState.pendingRequests.clear()
    }

    @Test fun friendsFiltersNarrowTheKinds() {
        // A group with a meetingStart is the only entry kept while meetingsFilter is on, so of all
        // the demo friends and both groups, only this meeting remains.
        val meeting = GroupItem(3, "Standup", meetingStart = 1_000L)
        val groups = listOf(GroupItem(7, "Cycling club"), meeting)
        val friends = UiState.friends.toList()
        UiState.meetingsFilter = true
        assertEquals(listOf<Entry>(Entry.Meeting(meeting)), friendsEntries(friends, groups, "", emptySet()))
        UiState.meetingsFilter = false
        // A conversation whose messages matched counts as a hit even when the name does not.
        assertEquals(listOf<Entry>(Entry.Friend(friends.first { it.id == "f-bram" })), friendsEntries(friends, groups, "lisbon", setOf("f-bram")))
    }

    @Test fun chatShowsTheTranscriptAndSendsATypedMessage() = runComposeUiTest {
        UiState.openChat(ChatTarget("f-anna", "Anna"))
        // ChatScreen is drawn only while UiState.activeChat is set, so Back, which clears it,
        // empties the content.
        setContent { UiState.activeChat?.let { ChatScreen(it) } }
        onNodeWithText("See you there 🚴").assertExists()
        onNode(hasSetTextAction()).performTextInput("On my way")
        onNodeWithContentDescription("Send").performClick()
        onNodeWithText("On my way").assertExists()
        // The sent text must also be the last message of Anna's conversation in UiState.
        assertEquals("On my way", UiState.messages("f-anna").last().text)
        onNodeWithContentDescription("Back").performClick()
        assertNull(UiState.activeChat)
    }

    @Test fun chatLayoutSwitchShowsTheTranscriptAsOneCardWithAuthors() = runComposeUiTest {
        UiState.openChat(ChatTarget("f-anna", "Anna"))
        setContent { UiState.activeChat?.let { ChatScreen(it) } }
        onNodeWithText("You").assertDoesNotExist()
        // Flipping the flag recomposes the open screen: the single-card layout labels the user's
        // own messages "You", and the bubble layout does not.
        UiState.singleCardView = true
        onNodeWithText("You").assertExists()
        UiState.singleCardView = false
        onNodeWithText("You").assertDoesNotExist()
        UiState.closeChat()
    }

    @Test fun systemsDialogListsTheDefaultSystemAndAddsOne() = runComposeUiTest {
        setContent { SystemsDialog {} }
        onNodeWithText(NorritixSystems.defaultSystem().name).assertExists()
        onNodeWithText("Default").assertExists()
        // The three text fields are filled in order with name, address and colour; the new system
        // must be listed once Add is clicked.
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("Alpha")
        fields[1].performTextReplacement("https://alpha.example")
        fields[2].performTextReplacement("#2E7D32")
        onNodeWithText("Add").performClick()
        onNodeWithText("Alpha").assertExists()
    }

    @Test fun defaultSystemDialogSetsTheDefault() = runComposeUiTest {
        val beta = NorritixSystems.add("Beta", "https://beta.example", "#AA3300")
        var closed = false
        setContent { DefaultSystemDialog { closed = true } }
        onNodeWithText("Beta").performClick()
        assertEquals(beta.id, NorritixSystems.defaultSystem().id)
        assertEquals(true, closed)
        // Puts the built-in default back, so later tests see the original default system.
        NorritixSystems.setDefault(NorritixSystems.DEFAULT_ID)
    }
}
