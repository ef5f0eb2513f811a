/*
 * Runs real WebRTC calls over loopback between the engine and a second MediaLink held by a
 * TestPeer, with signalling relayed as events through the booted server. Side ties the peer to its
 * link: incoming "<prefix>.sdp" and "<prefix>.ice" events feed the link, and each signal the link
 * produces is sent back under the same prefix with the header fields added. connect() drives the
 * one-to-one invite, open and accept handshake, and the group test does the same with gcall
 * events. Engine and server are shared by all tests and stopped once in tearDown.
 */
package pro.norritix.shared

import dev.onvoid.webrtc.media.video.CustomVideoSource
import java.awt.image.BufferedImage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import pro.norritix.stubs.SystemServer

/** Calls between the engine and a second webrtc peer in this test, over loopback, signalled through the stand-in. */
class CallMediaTest {
    companion object {
        lateinit var server: SystemServer

        @BeforeAll @JvmStatic fun setUp() {
            server = TestSupport.bootEngine()
        }

        @AfterAll @JvmStatic fun tearDown() { Engine.stop(); server.stop() }
    }

    private val me get() = Identity.norritixId()
    /**
     * Media negotiation needs longer than a plain state change, so every wait in this class allows
     * 15 s.
     */
    private fun until(ok: () -> Boolean) = until(15_000, ok)

    /** The other side: a registered peer with its own [MediaLink]; "<prefix>.sdp/.ice" events feed the link. */
    private inner class Side(name: String, val prefix: String) {
        // Set on the test thread by open() and read by the peer's event handler, so open() must
        // run before any sdp or ice event reaches this side.
        @Volatile var link: MediaLink? = null
        // The handler consumes only the two signalling types and returns false for every other
        // event type.
        val peer = TestPeer(server.url, name = name) { s ->
            when (s.type) { "$prefix.sdp" -> link!!.onSdp(s.data); "$prefix.ice" -> link!!.onIce(s.data); else -> return@TestPeer false }
            true
        }.apply { register(); connect() }

        // Waits up to 10 s for the next event of that type and returns its data.
        fun next(type: String): JSONObject = peer.next(type, 10_000).data

        /** Opens the link to me; [head] goes with each of its signals. */
        fun open(head: JSONObject) = CallMedia.factory.let { f ->
            MediaLink(me, f.createAudioTrack("a", f.createAudioSource(dev.onvoid.webrtc.media.audio.AudioOptions())),
                f.createVideoTrack("v", CustomVideoSource()), { k, d -> head.keys().forEach { d.put(it, head[it]) }; peer.send(me, "$prefix.$k", d) }, {})
        }.also { link = it }
    }

    /** I call [s]; it accepts and the call connects on both sides. */
    private fun connect(s: Side, video: Boolean): Pair<String, MediaLink> {
        CallManager.startCall(s.peer.id, s.peer.name, video)
        // The callId from the invite becomes the header of every signal this side's link sends.
        val id = s.next("call.invite").getString("callId")
        val l = s.open(JSONObject().put("callId", id))
        // Accepting only after the link is open means the engine's signals find a link to feed.
        s.peer.send(me, "call.accept", JSONObject().put("callId", id))
        // Both ends must report connected before the caller gets the id and link.
        until { CallManager.active.value?.connected == true && l.connected }
        return id to l
    }

    @Test fun `a call connects and my shared screen reaches the other side`() {
        val s = Side("Bo", "call")
        val (_, l) = connect(s, video = true)
        val sizes = LinkedBlockingQueue<String>()
        until { l.remoteVideo != null }
        l.remoteVideo!!.addSink { sizes.add("${it.buffer.width}x${it.buffer.height}") }
        // Returns a 320x240 frame for screen 0 and null for any other screen.
        CallMedia.grab = { _, screen -> BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB).takeIf { screen == 0L } }
        CallManager.setScreenShare(null, 0)
        // Reads call.state events until one reports screen as true.
        assertTrue(generateSequence { s.next("call.state") }.any { it.getBoolean("screen") })
        // The remote sink receives frames at the grabbed size.
        assertEquals("320x240", sizes.poll(15, TimeUnit.SECONDS))
        assertEquals(320, CallMedia.localScreenFrames.value?.width)
        CallManager.endActive()
        s.next("call.end")
        // Ending the call clears the local screen preview.
        assertEquals(null, CallMedia.localScreenFrames.value)
    }

    @Test fun `mute and hold cross both ways and silence the tracks`() {
        val s = Side("Cy", "call")
        val (id, _) = connect(s, video = false)
        CallManager.setMuted(true)
        assertTrue(s.next("call.state").getBoolean("muted"))
        CallManager.setHold(true)
        assertTrue(s.next("call.state").getBoolean("hold"))
        // Hold disables the microphone track.
        assertFalse(CallMedia.mic.isEnabled)
        // The other side reports both muted and hold, which the engine exposes in remoteMuted and
        // remoteOnHold.
        s.peer.send(me, "call.state", JSONObject().put("callId", id).put("muted", true).put("hold", true))
        until { CallManager.remoteMuted.value && CallManager.remoteOnHold.value }
        CallManager.endActive()
        s.next("call.end")
    }

    @Test fun `a group call connects each peer over its own connection`() {
        val s = Side("Gil", "gcall")
        val head = JSONObject().put("callId", "g1").put("groupId", 0)
        // JSONObject(head.toString()) copies the header, so the extra invite fields stay out of
        // the header later used by open().
        s.peer.send(me, "gcall.invite", JSONObject(head.toString()).put("name", "Gil").put("video", false).put("members", JSONArray()))
        until { GroupCallManager.incoming.value?.callId == "g1" }
        GroupCallManager.accept()
        s.next("gcall.join")
        val l = s.open(head)
        s.peer.send(me, "gcall.join", JSONObject(head.toString()).put("ack", true))
        // The peer makes the offer only when its id sorts before mine; otherwise this side makes
        // no offer.
        if (s.peer.id < me) l.offer()
        until { s.peer.id in GroupCallManager.connected.value && l.connected }
        GroupCallManager.leaveCall()
        s.next("gcall.leave")
        // After leaving, no peer remains connected.
        assertEquals(emptySet(), GroupCallManager.connected.value)
    }
}
