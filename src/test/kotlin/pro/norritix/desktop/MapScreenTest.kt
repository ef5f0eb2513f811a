package pro.norritix.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertTrue
import org.json.JSONObject
import pro.norritix.shared.ChatMessage
import pro.norritix.shared.ChatStore
import pro.norritix.shared.Identity
import pro.norritix.shared.TestPeer
import pro.norritix.shared.TestSupport
import pro.norritix.shared.until

/** The Map page's pins: on their coordinates, and following a peer's live location while the page is open. */
@OptIn(ExperimentalTestApi::class)
class MapScreenTest {
    init { System.setProperty("norritix.map.center", "52.37,4.89") }
    private val server = TestSupport.bootEngine("Ada")
    private val peer = TestPeer(server.url, name = "Bea").apply { register(); connect() }

    @Test fun aPinSitsOnItsPointAndFollowsALiveLocation() = runComposeUiTest {
        val until = System.currentTimeMillis() / 1000.0 + 600
        val live = ChatMessage("loc", "", mine = false, at = System.currentTimeMillis(), latitude = 52.37, longitude = 4.89, liveUntil = until)
        peer.send(Identity.norritixId(), "chat.msg", JSONObject().put("msg", ChatStore.toJson(live)))
        until { ChatStore.load(peer.id).isNotEmpty() }
        setContent { MapScreen() }
        val centre = onRoot().getBoundsInRoot().bottom / 2
        // The 18 dp dot is centred on the map's centre, so its label's text starts 9 dp (+ 3 dp of its pill) below it.
        assertTrue(abs((onNodeWithText("Bea").getBoundsInRoot().top - centre - 12.dp).value) < 1f)
        peer.send(Identity.norritixId(), "chat.live", JSONObject().put("msgId", "loc").put("lat", 52.371).put("lon", 4.89).put("until", until))
        waitUntil(timeoutMillis = 5_000) { onNodeWithText("Bea").getBoundsInRoot().top < centre - 9.dp }
    }
}
