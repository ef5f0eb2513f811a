/*
 * Runs the process-wide SignalingClient against one server, with a TestPeer named Bob. It checks
 * that an event queued while offline is delivered on connect and that presence and posts travel in
 * both directions. down disconnects the client before stopping the server.
 */
package pro.norritix.shared

import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import pro.norritix.stubs.SystemServer

class SignalingClientTest {
    companion object {
        lateinit var server: SystemServer
        @JvmStatic @BeforeAll fun boot() { server = TestSupport.boot() }
        @JvmStatic @AfterAll fun down() { SignalingClient.disconnect(); server.stop() }
    }

    @Test
    fun `an event sent while I am offline arrives when I connect, and presence travels both ways`() = runBlocking<Unit> {
        val me = UUID.randomUUID().toString()
        val bob = TestPeer(server.url, name = "Bob").apply { register(); connect() }
        bob.send(me, "chat.msg", JSONObject().put("text", "hi"))
        // UNDISPATCHED means the collector is already waiting on signals when connect runs, so the
        // queued chat.msg, sent right after the greeting, is not missed.
        val got = async(start = CoroutineStart.UNDISPATCHED) { SignalingClient.signals.first { it.type == "chat.msg" } }
        SignalingClient.connect(server.url, me, "Me")
        val s = withTimeout(5000) { got.await() }
        assertEquals(listOf(bob.id, "Bob", "hi"), listOf(s.from, s.fromName, s.data.getString("text")))
        assertEquals(me, bob.next("presence").data.getString("id"))
        assertTrue(bob.id in SignalingClient.online.value)
        assertTrue(SignalingClient.post(bob.id, "chat.read"))
        assertEquals(me, bob.next("chat.read").from)
        bob.close()
        // Closing Bob's stream makes the server drop his connection and broadcast presence, which
        // should clear him from online within 5 s.
        withTimeout(5000) { while (bob.id in SignalingClient.online.value) delay(50) }
    }
}
