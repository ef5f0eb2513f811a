/*
 * Runs both sides of linking against one server: the desktop's awaitLink long-polls on an IO
 * thread while Phone.link is retried until the code is accepted. A second use of that code and a
 * code that outlives a shortened lifetime must both be refused.
 */
package pro.norritix.shared

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import pro.norritix.stubs.Phone

/** A link code works once and only while it lives. */
class LinkCodeTest {
    private val server = TestSupport.boot()
    private val phone = Phone(Files.createTempDirectory("phone").toFile(), "Ann")

    @Test fun `a used or expired code is refused`() = runBlocking<Unit> {
        val desktop = async(Dispatchers.IO) { SouverainsApi.awaitLink("USED-CODE") }
        // the phone tries until the desktop's wait has registered the code
        withTimeout(5_000) { while (runCatching { phone.link(server.url, "USED-CODE") }.isFailure) delay(50) }
        assertEquals(phone.id, desktop.await().getOrThrow()?.uuid)
        assertFails { phone.link(server.url, "USED-CODE") }

        // Codes registered from here on live 300 ms, so awaitLink for LATE-CODE comes back null
        // and completing the code afterwards fails.
        server.linkTtlMs = 300
        assertNull(SouverainsApi.awaitLink("LATE-CODE").getOrThrow())
        assertFails { phone.link(server.url, "LATE-CODE") }
    }
}
