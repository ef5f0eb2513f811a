/*
 * Drives SouverainsApi against one server shared by the whole class, with baseUrl set in boot. A
 * TestPeer serves as the second account, so the events the server relays can be checked. The group
 * test walks one group from creation through invite, join, absence and removal, checking both the
 * REST answers and Bob's event queue.
 */
package pro.norritix.shared

import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import pro.norritix.stubs.SystemServer

class SouverainsApiTest {
    companion object {
        lateinit var server: SystemServer
        @JvmStatic @BeforeAll fun boot() { server = TestSupport.boot(); SouverainsApi.baseUrl = server.url }
        @JvmStatic @AfterAll fun down() { server.stop() }
    }

    @Test
    fun `a group goes through invite, join, absence and removal`() = runBlocking<Unit> {
        val me = UUID.randomUUID().toString()
        SouverainsApi.publishProfile(me, "Ann", "", null, "key").getOrThrow()
        TestPeer(server.url, name = "Bob").use { bob ->
            bob.register(); bob.connect()
            val g = SouverainsApi.createGroup(me, "Choir", "we sing", 1000L, 4600L).getOrThrow()
            SouverainsApi.inviteToGroup(me, g.id, listOf(bob.id), "come").getOrThrow()
            val invite = bob.next("group.invite")
            assertEquals(listOf(me, g.id), listOf(invite.from, invite.data.getInt("groupId")))
            assertEquals(listOf("Choir"), SouverainsApi.getInvites(bob.id).getOrThrow().map { it.groupName })
            // Joining needs the pending invite, and the join then removes it.
            SouverainsApi.joinGroup(bob.id, g.id).getOrThrow()
            // Passing false puts Bob in the group's absent set; both Ann's member list and Bob's
            // own group view report it.
            SouverainsApi.setAttendance(bob.id, g.id, false).getOrThrow()
            val members = SouverainsApi.getGroupMembers(me, g.id).getOrThrow()
            assertEquals(setOf(me, bob.id), members.map { it.uuid }.toSet())
            assertTrue(members.single { it.uuid == bob.id }.absent)
            assertTrue(SouverainsApi.getGroups(bob.id).getOrThrow().single().meetingAbsent)
            // Ann created the group, so she is its admin and may remove Bob. He gets
            // group.removed, and the group disappears from his list.
            SouverainsApi.removeMember(me, g.id, bob.id).getOrThrow()
            assertEquals(g.id, bob.next("group.removed").data.getInt("groupId"))
            assertEquals(listOf(me), SouverainsApi.getGroups(me).getOrThrow().single().members)
            assertTrue(SouverainsApi.getGroups(bob.id).getOrThrow().isEmpty())
        }
    }

    @Test
    fun `a chat document comes back as it was uploaded`() = runBlocking<Unit> {
        val id = SouverainsApi.putChatDoc("a", "QUJD", "abc.txt").getOrThrow()
        // The document body and name come back unchanged, even when read by a different user id.
        assertEquals("QUJD" to "abc.txt", SouverainsApi.getChatDoc(id, "b").getOrThrow())
    }

    @Test
    fun `deleting an unknown account throws`() = runBlocking<Unit> {
        // No profile exists for this id, so the server answers with an error, and the call throws
        // rather than returning a failed Result.
        assertFails { SouverainsApi.deleteNorritix(UUID.randomUUID().toString()) }
    }
}
