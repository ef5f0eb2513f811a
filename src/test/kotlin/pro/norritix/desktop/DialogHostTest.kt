/*
 * Opens each dialog that DialogHost draws by setting UiState.dialog and rendering DialogHost on
 * that value. It then checks the dialog's text and, for actions, that acting closes it by setting
 * UiState.dialog back to null. The init block runs for each test instance: it points norritix.home
 * at a new temporary directory, loads the demo data and opens Anna's chat, so dialogs that post a
 * message have a conversation to post to.
 */
package pro.norritix.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The dialogs DialogHost draws itself, each opened through UiState.dialog (demo data, no identity). */
@OptIn(ExperimentalTestApi::class)
class DialogHostTest {
    init {
        System.setProperty("norritix.home", Files.createTempDirectory("dialog-host").toString())
        UiState.loadDemo()
        UiState.openChat(ChatTarget("f-anna", "Anna"))
    }

    /**
     * Sets the dialog before setContent, so the first composition already shows it. Because the
     * content reads UiState.dialog, a dialog that closes itself disappears from the screen.
     */
    private fun open(d: Dialog, check: androidx.compose.ui.test.ComposeUiTest.() -> Unit) = runComposeUiTest {
        UiState.dialog = d
        setContent { UiState.dialog?.let { DialogHost(it) } }
        check()
    }

    @Test fun addByCodeAsksForAnId() = open(Dialog.AddByCode) {
        onNodeWithText("Enter the Norritix id of the person you want to chat with.").assertExists()
    }

    /**
     * The set holds the ids already in the call; Anna is in it, so she must not be offered.
     */
    @Test fun addToCallListsFriendsNotInTheCallAndCloses() = open(Dialog.AddToCall(setOf("f-anna"))) {
        onAllNodesWithText("Anna").assertCountEquals(0)
        onNodeWithText("Chen Wei").performClick()
        onNodeWithText("Add").performClick()
        assertNull(UiState.dialog)
    }

    @Test fun pollIsSentAsTextToTheOpenChat() = open(Dialog.CreatePoll(false)) {
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Lunch?")
        fields[1].performTextInput("Pizza")
        fields[2].performTextInput("Soup")
        onNodeWithText("Send").performClick()
        // A poll is sent as plain text: the question on the first line, then one line per option,
        // numbered from 1.
        assertEquals("📊 Lunch?\n1. Pizza\n2. Soup", UiState.messages("f-anna").last().text)
        assertNull(UiState.dialog)
    }

    @Test fun forwardPicksTargets() = open(Dialog.Forward(UiState.messages("f-anna").first())) {
        onNodeWithText("Cycling club").performClick()
        // The text "Forward" appears more than once, so the second match is the one clicked.
        onAllNodesWithText("Forward")[1].performClick()
        assertNull(UiState.dialog)
    }

    @Test fun reactionsCloseOnPick() = open(Dialog.Reactions("m1")) {
        onNodeWithText("👍").performClick()
        assertNull(UiState.dialog)
    }

    /**
     * The file is referenced by name only; the test asserts just that its name shows in the
     * preview.
     */
    @Test fun confirmSendPreviewsFiles() = open(Dialog.ConfirmSend("f-anna", "Anna", files = listOf(File("notes.txt")))) {
        onNodeWithText("Send to Anna").assertExists()
        onNodeWithText("notes.txt", substring = true).assertExists()
    }

    @Test fun shareFilesListsFilesAndChats() = open(Dialog.ShareFiles(listOf(File("plan.pdf")))) {
        onNodeWithText("plan.pdf", substring = true).assertExists()
        onNodeWithText("Chess Thursday").assertExists()
    }

    @Test fun cameraShowsItsShutter() = open(Dialog.CameraFor {}) {
        onNodeWithText("Take photo").assertExists()
    }

    @Test fun voiceOffersRecording() = open(Dialog.Voice) {
        onNodeWithText("Record").assertExists()
        // The no-microphone message is checked only on machines without a microphone, so the test
        // holds either way.
        if (!microphoneAvailable()) onNodeWithText("No microphone is available on this computer.").assertExists()
    }

    @Test fun fullTextShowsTheText() = open(Dialog.FullText("A long story")) {
        onNodeWithText("A long story").assertExists()
    }

    @Test fun viewImageShowsAPicture() {
        // Builds a real 4×4 PNG so the dialog gets decodable Base64 image data; the error text
        // must then be absent.
        val out = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        open(Dialog.ViewImage(Base64.getEncoder().encodeToString(out.toByteArray()))) {
            onNodeWithText("Photo").assertExists()
            onAllNodesWithText("This image cannot be shown").assertCountEquals(0)
        }
    }

    @Test fun locationDialogShowsItsSendControls() = open(Dialog.SendLocation("f-anna", "Anna")) {
        onNodeWithText("Send current location").assertExists()
        onNodeWithText("1 Hour").assertExists()
        onNodeWithText("To Anna").assertExists()
        onNodeWithText("Send").assertExists()
    }
}
