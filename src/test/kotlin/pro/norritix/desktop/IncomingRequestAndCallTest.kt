/*
 * Renders the main shell and the call container on a booted engine while a registered peer named
 * "Bea" sends events through the server. Each test waits for UiState to take in the incoming
 * event, clicks Accept, and checks the matching reply at the peer. With the per-class lifecycle,
 * the engine, identity and peer are created once for both tests.
 */
package pro.norritix.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import org.junit.jupiter.api.TestInstance
import kotlin.test.assertEquals
import org.json.JSONObject
import pro.norritix.shared.CallManager
import pro.norritix.shared.Identity
import pro.norritix.shared.TestPeer
import pro.norritix.shared.TestSupport

/** The shell and the call container on the running engine: a peer asks to chat, then calls. */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IncomingRequestAndCallTest {
    private val server = TestSupport.bootEngine("Ada", UiState::start)
    private val me = Identity.norritixId()
    private val peer = TestPeer(server.url, name = "Bea").apply { register(); connect() }

    @Test fun chatRequestDialogAccepts() = runComposeUiTest {
        setContent { MainShell() }
        peer.send(me, "friend.request", JSONObject().put("name", "Bea").put("about", "hi"))
        waitUntil(timeoutMillis = 5_000) { UiState.incoming != null }
        onNodeWithText("Bea would like to chat with you.").assertExists()
        // The friends page lists the request too; the dialog is drawn last.
        onAllNodesWithText("Accept").onLast().performClick()
        // Accepting must send "friend.accept" back to the peer, after which UiState drops the
        // incoming request.
        peer.next("friend.accept")
        waitUntil(timeoutMillis = 5_000) { UiState.incoming == null }
    }

    @Test fun callContainerAcceptsAnIncomingCall() = runComposeUiTest {
        setContent { CallContainer() }
        // The call is invited with a fixed id and without video, so the container must present it
        // as an audio call.
        peer.send(me, "call.invite", JSONObject().put("callId", "c1").put("video", false))
        waitUntil(timeoutMillis = 5_000) { UiState.incomingCall != null }
        onNodeWithText("Incoming audio call").assertExists()
        // The call button is matched by its content description, not by its text.
        onNodeWithContentDescription("Accept").performClick()
        peer.next("call.accept")
        waitUntil(timeoutMillis = 5_000) { UiState.activeCall != null }
        // The accepted call must be bound to the inviting peer's id.
        assertEquals(peer.id, CallManager.active.value?.remoteId)
    }
}
