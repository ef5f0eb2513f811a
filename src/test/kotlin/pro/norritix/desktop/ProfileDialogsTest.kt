/*
 * Tests the peer profile dialog, my own profile editor with its preview, and the helpers
 * saveRename and refreshPending, all against a temporary home holding the identity "me-1" created
 * in init. The UI tests compose a dialog, act on it and check the texts or state that follow. The
 * helper tests call the functions directly with mutable states and then read friends.json or
 * PendingInvites. UiState and Identity are shared between tests, so the preview test clears
 * UiState.dialog when it finishes.
 */
package pro.norritix.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeRight
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONObject
import pro.norritix.shared.Identity
import pro.norritix.shared.PendingInvites
import pro.norritix.shared.SouverainsApi.NorritixProfile

/** The peer profile, my own profile preview and editor (no server), and the rules they rest on. */
@OptIn(ExperimentalTestApi::class)
class ProfileDialogsTest {
    /**
     * A fresh directory for each test instance; aliases() reads friends.json from it.
     */
    private val home = Files.createTempDirectory("profile-dialogs").toFile()

    init {
        System.setProperty("norritix.home", home.path)
        Identity.create("me-1", "Me", "Rowing at dawn")
    }

    @Test fun peerProfileShowsNameAboutAndConfirmsBeforeUnfriending() = runComposeUiTest {
        // The dialog looks Anna up by the id "f-anna", so she must be in UiState.friends before it
        // is composed.
        UiState.friends.add(FriendItem("f-anna", "Anna", "Cycling and coffee.", null, true, 0))
        var closed = false
        setContent { ProfileDialog("f-anna", false, { closed = true }) }
        onNodeWithText("Anna").assertExists()
        onNodeWithText("Cycling and coffee.").assertExists()
        // Swiping only asks for confirmation; the dialog must still be open until Unfriend is
        // clicked.
        onNodeWithText("Slide to unfriend Anna").performTouchInput { swipeRight() }
        assertFalse(closed)
        onNodeWithText("Unfriend").performClick()
        assertTrue(closed)
    }

    @Test fun editorOpensThePreviewOfMyProfileWithoutUnknownNumber() = runComposeUiTest {
        // DialogHost is composed next to the editor so that the dialog set by the preview button
        // is actually rendered.
        setContent { ProfileEditor(); UiState.dialog?.let { DialogHost(it) } }
        onNodeWithText("Preview my profile").performClick()
        assertEquals(Dialog.ProfilePreview, UiState.dialog)
        // The editor's field and the preview both show the about text.
        onAllNodesWithText(Identity.aboutMe()).assertCountEquals(2)
        onNodeWithText("Unknown number").assertDoesNotExist()
        // Leaves the shared UiState without a dialog for the following tests.
        UiState.dialog = null
    }

    @Test fun profileEditorSavesTheName() = runComposeUiTest {
        setContent { ProfileEditor() }
        // The name field is found by its current text, which is the identity's name.
        onNodeWithText(Identity.name()).performTextReplacement("Maria")
        onNodeWithText("Save profile").performClick()
        assertEquals("Maria", Identity.name())
    }

    @Test fun renameToTheAccountNameClearsTheAlias() {
        val name = mutableStateOf("Annie")
        val renaming = mutableStateOf(true)
        // "Bob" differs from the account name "Ana", so it is stored as the alias of "f-1".
        saveRename("Ana", "f-1", mutableStateOf("Bob"), name, renaming)
        assertEquals("Bob", aliases()["f-1"])
        // " Ana " trims to the account name, so the alias is removed, the shown name becomes "Ana"
        // and renaming ends.
        saveRename("Ana", "f-1", mutableStateOf(" Ana "), name, renaming)
        assertEquals("Ana", name.value)
        assertFalse(renaming.value)
        assertNull(aliases()["f-1"])
    }

    @Test fun refreshPendingDropsInviteesWhoJoined() {
        val ana = NorritixProfile("a", "Ana")
        // Group 3, with null as its second key, starts with two pending invitees, "a" and "b".
        PendingInvites.add(3, null, listOf(ana, NorritixProfile("b", "Bo")))
        val pending = mutableStateOf(emptyList<NorritixProfile>())
        // Ana is passed as having joined, so she is dropped from both the state and
        // PendingInvites, leaving only "b".
        refreshPending(3, null, pending, listOf(ana))
        assertEquals(listOf("b"), pending.value.map { it.uuid })
        assertEquals(listOf("b"), PendingInvites.pending(3, null).map { it.uuid })
    }

    /**
     * Reads the "aliases" object of friends.json as a map, so a removed alias reads as null.
     */
    private fun aliases() = JSONObject(File(home, "friends.json").readText()).getJSONObject("aliases").toMap()
}
