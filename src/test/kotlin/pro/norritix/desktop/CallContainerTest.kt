/*
 * Runs the call container on a booted engine. A registered peer named "Bea" invites this identity
 * to an audio call, and the test accepts it through CallManager. It then checks that the rendered
 * controls exist and that clicking one reaches both CallManager and the peer. With the per-class
 * lifecycle, the engine, identity and peer are built once and shared by both tests, so the call
 * started by one test may still be active when the other runs.
 */
package pro.norritix.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertTrue
import org.json.JSONObject
import org.junit.jupiter.api.TestInstance
import pro.norritix.shared.CallManager
import pro.norritix.shared.Identity
import pro.norritix.shared.TestPeer
import pro.norritix.shared.TestSupport

/** The running one-to-one call in the call container: its controls act on CallManager. */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CallContainerTest {
    private val server = TestSupport.bootEngine("Ada", UiState::start)
    private val me = Identity.norritixId()
    private val peer = TestPeer(server.url, name = "Bea").apply { register(); connect() }

    /** A call from the peer, accepted here. */
    private fun connect() {
        // Returns early when a call is already active, so a later test reuses the running call
        // instead of sending a second invite.
        if (CallManager.active.value != null) return
        peer.send(me, "call.invite", JSONObject().put("callId", UUID.randomUUID().toString()).put("video", false))
        // Waits for this side's "call.ringing" before accepting, so the invite has been received
        // before CallManager.accept runs.
        peer.next("call.ringing")
        CallManager.accept()
        peer.next("call.accept")
    }

    @Test fun connectedCallShowsControlsAndMutes() = runComposeUiTest {
        connect()
        setContent { CallContainer() }
        waitUntil(timeoutMillis = 5_000) { UiState.activeCall != null }
        onNodeWithText("Bea").assertExists()
        for (c in listOf("Camera on", "Hold", "Share screen", "Add to the call", "Minimise", "Hang up")) onNodeWithContentDescription(c).assertExists()
        onNodeWithContentDescription("Mute").performClick()
        assertTrue(CallManager.muted.value)
        // Muting must reach the peer as a "call.state" message carrying muted = true, not just
        // change local state.
        assertTrue(peer.next("call.state").data.getBoolean("muted"))
        // UiState follows CallManager, so the switch of the button to "Unmute" is awaited rather
        // than asserted at once.
        waitUntil(timeoutMillis = 5_000) { UiState.callMuted }
        onNodeWithContentDescription("Unmute").assertExists()
    }

    @Test fun shareOpensThePicker() = runComposeUiTest {
        connect()
        setContent { CallContainer() }
        waitUntil(timeoutMillis = 5_000) { UiState.activeCall != null }
        onNodeWithContentDescription("Share screen").performClick()
        onNodeWithText("Share screen").assertExists()
        onNodeWithContentDescription("Close").performClick()
        onNodeWithText("Share screen").assertDoesNotExist()
    }
}
