/*
 * Covers groups, meetings and calls against a booted server and engine. Peers act in two ways:
 * HTTP posts to the /groups endpoints, which the server turns into invites for me, and direct
 * events such as call.invite; the tests then wait on the GroupManager, CallManager,
 * GroupCallManager and HistoryStore flows. joinGroupOf is the shared route into a group a peer
 * owns. Engine state persists across tests, so each test uses fresh peers, and the shortened ring
 * timeout is restored afterwards.
 */
package pro.norritix.shared

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import pro.norritix.stubs.SystemServer

class GroupAndCallTest {
    companion object {
        lateinit var server: SystemServer

        @BeforeAll @JvmStatic fun setUp() {
            server = TestSupport.bootEngine()
        }

        @AfterAll @JvmStatic fun tearDown() { Engine.stop(); server.stop() }
    }

    /**
     * Read on each use, after setUp has booted the engine with an identity.
     */
    private val me get() = Identity.norritixId()
    private fun peer(name: String) = TestPeer(server.url, name = name).apply { register(); connect() }
    /**
     * Call payload with its id and whether it is a video call, audio by default.
     */
    private fun call(id: String, video: Boolean = false) = JSONObject().put("callId", id).put("video", video)
    /**
     * True when history holds an event of that kind for the id, which is either a peer id or a
     * group key.
     */
    private fun history(id: String, kind: HistoryKind) = HistoryStore.events.value.any { it.norritixId == id && it.kind == kind }

    /** [p] creates a group and invites me; I accept it through the engine. Returns the group id. */
    private fun joinGroupOf(p: TestPeer, name: String): Int {
        // The server answers with the new group's id.
        val gid = p.post("/groups", JSONObject().put("me", p.id).put("name", name).put("about", "")).getInt("id")
        // Invites me alone, with a note.
        p.post("/groups/invite", JSONObject().put("me", p.id).put("groupId", gid).put("uuids", JSONArray(listOf(me))).put("note", "hi"))
        until { GroupManager.invites.value.any { it.groupId == gid } }
        val inv = GroupManager.invites.value.first { it.groupId == gid }
        assertEquals(p.id, inv.from)
        // The three nulls stand for no meeting start, end or series.
        GroupManager.acceptInvite(inv.from, inv.inviterName, gid, inv.groupName, null, null, null)
        // Accepting tells the group's owner that my uuid joined.
        assertEquals(me, p.next("group.joined").data.getString("uuid"))
        // The group must be known and its invite gone before the id is returned.
        until { GroupManager.byId(gid) != null && GroupManager.invites.value.none { it.groupId == gid } }
        return gid
    }

    @Test fun `a group invite from a peer is accepted`() = peer("Ana").use { ana ->
        val gid = joinGroupOf(ana, "Hikers")
        assertEquals("Hikers", GroupManager.byId(gid)?.name)
        // The received invite is logged under the group id, while the entry is logged under the
        // key from groupKey(gid, null).
        assertTrue(HistoryStore.events.value.any { it.groupId == gid && it.kind == HistoryKind.GROUP_INVITE_RECEIVED })
        assertTrue(history(ChatManager.groupKey(gid, null), HistoryKind.GROUP_ENTERED))
    }

    @Test fun `a group I create invites a peer who joins it`() = peer("Hal").use { hal ->
        GroupManager.create("Chess", "", listOf(hal.id), null, null, null)
        val gid = hal.next("group.invite").data.getInt("groupId")
        // Hal stays pending until he joins.
        until { PendingInvites.pending(gid, null).any { it.uuid == hal.id } }
        hal.post("/groups/join", JSONObject().put("me", hal.id).put("groupId", gid))
        // Hal's join through the server adds him to the members.
        until { GroupManager.byId(gid)?.members?.contains(hal.id) == true }
        val key = ChatManager.groupKey(gid, null)
        assertTrue(history(key, HistoryKind.GROUP_CREATED))
        // The invited event names Hal in contactUuid under the group's key.
        assertTrue(HistoryStore.events.value.any { it.norritixId == key && it.kind == HistoryKind.GROUP_INVITED && it.contactUuid == hal.id })
    }

    @Test fun `a call from a peer is answered, muted and hung up by the peer`() = peer("Bo").use { bo ->
        bo.send(me, "call.invite", call("c1"))
        // The engine answers an invite with call.ringing.
        assertEquals("c1", bo.next("call.ringing").data.getString("callId"))
        until { CallManager.incoming.value?.remoteId == bo.id }
        // Accepting sends call.accept to Bo and makes him the active remote.
        CallManager.accept()
        bo.next("call.accept")
        assertEquals(bo.id, CallManager.active.value?.remoteId)
        CallManager.setMuted(true)
        assertTrue(bo.next("call.state").data.getBoolean("muted"))
        // Bo reports hold, which the engine exposes through remoteOnHold.
        bo.send(me, "call.state", JSONObject().put("callId", "c1").put("camera", false).put("hold", true))
        until { CallManager.remoteOnHold.value }
        // Bo's call.end clears the active call, and the call is logged as AUDIO_IN.
        bo.send(me, "call.end", JSONObject().put("callId", "c1"))
        until { CallManager.active.value == null }
        assertTrue(history(bo.id, HistoryKind.AUDIO_IN))
    }

    @Test fun `my call that the peer never answers ends as cancelled`() = peer("Cy").use { cy ->
        CallManager.startCall(cy.id, "Cy", video = true)
        val id = cy.next("call.invite").data.getString("callId")
        assertEquals(cy.id, CallManager.outgoing.value?.remoteId)
        // Cancelling sends call.cancel with the same id and clears the outgoing call, which is
        // still logged as VIDEO_OUT.
        CallManager.cancelOutgoing()
        assertEquals(id, cy.next("call.cancel").data.getString("callId"))
        assertEquals(null, CallManager.outgoing.value)
        assertTrue(history(cy.id, HistoryKind.VIDEO_OUT))
    }

    @Test fun `a call while I am busy is rejected and counted as missed`() = peer("Di").use { di ->
        peer("Ed").use { ed ->
            CallManager.startCall(di.id, "Di", video = false)
            di.next("call.invite")
            // While my outgoing call to Di is ringing, Ed's invite is rejected with its own callId
            // and logged as MISSED_AUDIO, and the outgoing call is kept.
            ed.send(me, "call.invite", call("c2"))
            assertEquals("c2", ed.next("call.reject").data.getString("callId"))
            until { history(ed.id, HistoryKind.MISSED_AUDIO) }
            assertEquals(di.id, CallManager.outgoing.value?.remoteId)
            CallManager.cancelOutgoing()
        }
    }

    @Test fun `a ring nobody answers ends as missed`() = peer("Flo").use { flo ->
        CallManager.ringTimeoutMs = 300
        try {
            flo.send(me, "call.invite", call("c3", video = true))
            flo.next("call.ringing")
            // The unanswered video ring is logged as MISSED_VIDEO and the incoming call is
            // cleared.
            until { history(flo.id, HistoryKind.MISSED_VIDEO) }
            assertEquals(null, CallManager.incoming.value)
        } finally { CallManager.ringTimeoutMs = 45_000 }
    }

    @Test fun `a group call rings and leaving it clears the session`() = peer("Gus").use { gus ->
        val gid = joinGroupOf(gus, "Band")
        // Sent to the whole group through sendGroup, not to me directly.
        gus.sendGroup(gid, "gcall.invite", JSONObject().put("callId", "g1").put("groupId", gid).put("name", "Band")
            .put("video", false).put("meeting", false).put("members", JSONArray(listOf(gus.id))))
        until { GroupCallManager.incoming.value?.callId == "g1" }
        GroupCallManager.accept()
        // Accepting opens a session for the group and sends gcall.join with the call id.
        assertEquals(gid, GroupCallManager.session.value?.groupId)
        assertEquals("g1", gus.next("gcall.join").data.getString("callId"))
        // Gus's acknowledgement makes him a participant.
        gus.send(me, "gcall.join", JSONObject().put("callId", "g1").put("groupId", gid).put("ack", true))
        until { gus.id in GroupCallManager.participants.value }
        GroupCallManager.leaveCall()
        // Leaving clears the session and participants at once and sends gcall.leave.
        assertEquals(null, GroupCallManager.session.value)
        assertEquals(listOf(), GroupCallManager.participants.value)
        assertEquals("g1", gus.next("gcall.leave").data.getString("callId"))
    }

    @Test fun `in a running meeting I am absent until I enter it, whatever I said before`() {
        val now = System.currentTimeMillis() / 1000
        // The meeting began 60 s ago and ends an hour from now, so it is running.
        GroupManager.create("Standup", "", listOf(), now - 60, now + 3600, null)
        until { GroupManager.groups.value.any { it.name == "Standup" } }
        val gid = GroupManager.groups.value.first { it.name == "Standup" }.id
        assertTrue(GroupManager.byId(gid)!!.meetingAbsent)
        ChatManager.setAttendance(GroupManager.byId(gid)!!, attending = false)
        // Answering not attending and then entering still makes me present, with meetingPresent at
        // 1.
        ChatManager.setMeetingPresence(GroupManager.byId(gid)!!, present = true)
        until { GroupManager.byId(gid)?.meetingPresent == 1 }
        assertFalse(GroupManager.byId(gid)!!.meetingAbsent)
        // Leaving the meeting sets meetingPresent back to 0 and makes me absent again.
        ChatManager.setMeetingPresence(GroupManager.byId(gid)!!, present = false)
        until { GroupManager.byId(gid)?.meetingPresent == 0 }
        assertTrue(GroupManager.byId(gid)!!.meetingAbsent)
    }

    @Test fun `a meeting's repetition travels with its invite both ways`() = peer("Ivy").use { ivy ->
        val weekly = MeetingSeriesInfo(7, 4)
        GroupManager.create("Weekly", "", listOf(ivy.id), 4_000_000_000L, null, weekly)
        assertEquals(weekly, MeetingSeries.of(ivy.next("group.invite").data.getJSONObject("series")))
        val gid = ivy.post("/groups", JSONObject().put("me", ivy.id).put("name", "Sync").put("meetingStart", 4_000_000_000L)).getInt("id")
        ivy.post("/groups/invite", JSONObject().put("me", ivy.id).put("groupId", gid).put("uuids", JSONArray(listOf(me)))
            .put("series", MeetingSeries.json(weekly)))
        until { GroupManager.invites.value.any { it.groupId == gid } }
        val inv = GroupManager.invites.value.first { it.groupId == gid }
        // The series reaches me both in GroupManager's invite and in the invite list fetched from
        // the server.
        assertEquals(listOf(weekly, weekly), listOf(inv.meetingSeries,
            runBlocking { SouverainsApi.getInvites(me).getOrThrow() }.first { it.groupId == gid }.meetingSeries))
        GroupManager.acceptInvite(inv.from, inv.inviterName, gid, inv.groupName, inv.meetingStart, inv.meetingEnd, inv.meetingSeries)
        until { GroupManager.byId(gid) != null }
        // After accepting, the series is stored under the group id and its systemId.
        assertEquals(weekly, MeetingSeries.get(gid, GroupManager.byId(gid)!!.systemId))
    }

    @Test fun `a meeting cancelled before I answer takes its invite with it`() = peer("Jo").use { jo ->
        val gid = jo.post("/groups", JSONObject().put("me", jo.id).put("name", "Retro").put("meetingStart", 4_000_000_000L)).getInt("id")
        jo.post("/groups/invite", JSONObject().put("me", jo.id).put("groupId", gid).put("uuids", JSONArray(listOf(me))))
        until { GroupManager.invites.value.any { it.groupId == gid } }
        jo.post("/groups/cancel", JSONObject().put("me", jo.id).put("groupId", gid))
        until { GroupManager.invites.value.none { it.groupId == gid } }
        // The invite disappears locally and from the server's list.
        assertTrue(runBlocking { SouverainsApi.getInvites(me).getOrThrow() }.none { it.groupId == gid })
    }
}
