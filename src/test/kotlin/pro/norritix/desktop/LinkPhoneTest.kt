/*
 * Links the desktop to a Phone through the server. The root view shows a link code, which the test
 * reads back from the semantics tree, and the phone submits it until it is accepted. After that
 * the desktop takes on the phone's id, name and public key. A watcher thread then queues one line
 * for each event the phone receives, so a profile save here can be checked to arrive as "sync
 * profile" followed by the new profile.
 */
package pro.norritix.desktop

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.runComposeUiTest
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import pro.norritix.shared.DeviceSync
import pro.norritix.shared.Identity
import pro.norritix.shared.SouverainsApi
import pro.norritix.shared.TestSupport
import pro.norritix.stubs.Phone

/** The phone stand-in completes the link screen's code: the main shell opens as the phone, and profile saves reach it. */
@OptIn(ExperimentalTestApi::class)
class LinkPhoneTest {
    /**
     * The server is booted without choosing an identity; the identity comes from the phone.
     */
    private val server = TestSupport.boot()
    private val phone = Phone(Files.createTempDirectory("phone").toFile(), "Ann")

    @Test fun aLinkedPhoneOpensTheShellAndGetsProfileChanges() = runComposeUiTest {
        setContent { RootView() }
        // Finds the code by its shape: two groups of four characters from A–Z and 2–9, joined by a
        // hyphen.
        val code = onNode(SemanticsMatcher("a link code") { n ->
            n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("[A-Z2-9]{4}-[A-Z2-9]{4}").matches(it.text) }
        }).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        // the phone tries until the screen's wait has registered the code
        waitUntil(timeoutMillis = 5_000) { runCatching { phone.link(server.url, "norritix-link:$code") }.isSuccess }
        waitUntil(timeoutMillis = 5_000) { UiState.hasIdentity }
        onNodeWithContentDescription("Settings").assertExists()
        // After linking, the desktop identity matches the phone's: the same id, the name "Ann"
        // given to the phone, and its public key.
        assertEquals(listOf(phone.id, "Ann", phone.identity.getString("publicKey")), listOf(Identity.norritixId(), Identity.name(), Identity.publicKey()))

        val seen = LinkedBlockingQueue<String>()
        // watch runs on its own daemon thread; each line it reports is queued in seen, which the
        // test reads with a 5-second timeout.
        thread(isDaemon = true) { phone.watch(server.url) { seen.add(it) } }
        // The first line confirms that the watch is running before anything is sent.
        assertEquals("watching as Ann", seen.poll(5, TimeUnit.SECONDS))
        // what the profile editor does on save
        Identity.setProfile("Ann B", "hiking", null)
        runBlocking { SouverainsApi.publishProfile(phone.id, "Ann B", "hiking", null, Identity.publicKey()).getOrThrow() }
        DeviceSync.send("profile")
        assertEquals("sync profile", seen.poll(5, TimeUnit.SECONDS))
        // A null image is reported as 0 chars.
        assertEquals("profile name=Ann B about=hiking image=0 chars", seen.poll(5, TimeUnit.SECONDS))
        // The phone's stored identity must take the new name.
        assertEquals("Ann B", phone.identity.getString("name"))
    }
}
