/*
 * Checks two start-up rules: a second acquire of the single-instance lock hands its file arguments
 * to the first holder, which opens a share dialog and counts one more SendTo.showRequests; and
 * PendingRequestsSink replaces the chat requests while keeping existing group invites. The
 * PER_CLASS lifecycle creates one instance, so the temporary home is set once for both tests.
 */
package pro.norritix.desktop

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import org.junit.jupiter.api.TestInstance
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import pro.norritix.shared.ChatRequest

/** The start-up hand-over between two instances and the request list rule. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SingleInstanceAndRequestsTest {
    init { System.setProperty("norritix.home", Files.createTempDirectory("single-instance").toString()) }

    @Test fun secondStartHandsItsFilesToTheFirst() {
        // The first acquire wins; the second, carrying a file, returns false and its file reaches
        // the first holder asynchronously, hence the 5 s polling loop.
        assertTrue(SingleInstance.acquire(emptyArray()))
        val shown = SendTo.showRequests
        val file = File.createTempFile("photo", ".png")
        assertFalse(SingleInstance.acquire(arrayOf(file.path)))
        val deadline = System.currentTimeMillis() + 5_000
        while (UiState.dialog == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The handed-over path arrives as an absolute file.
        assertEquals(listOf(file.absoluteFile), (UiState.dialog as Dialog.ShareFiles).files)
        assertEquals(shown + 1, SendTo.showRequests)
    }

    @Test fun chatRequestsKeepTheGroupInvites() = runBlocking {
        UiState.pendingRequests += IncomingRequest(RequestType.GROUP, "a", "Anna", groupName = "Club", groupId = 7)
        PendingRequestsSink.emit(listOf(ChatRequest("z", "zoe", "", 2), ChatRequest("b", "Bram", "hi", 1)))
        // The chat requests were emitted as "z" then "b" but are listed as "b" then "z", and the
        // group invite "a" stays at the end.
        assertEquals(listOf("b", "z", "a"), UiState.pendingRequests.map { it.norritixId })
    }
}
