/*
 * End-to-end chat tests against a booted server with the engine running: peers connect as
 * TestPeer, send the events a real peer would, then the test checks ChatManager, FriendManager,
 * ChatStore and HistoryStore and the events the engine sends back. setUp replaces banner posting
 * so notifications are recorded by key in banners. Engine and store state carry over between
 * tests, so each test uses its own peer and closes any chat it opens.
 */
package pro.norritix.shared

import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import pro.norritix.stubs.SystemServer

class ChatFlowTest {
    companion object {
        lateinit var server: SystemServer
        /**
         * Written by the banner hook and read by tests, always under its own lock.
         */
        val banners = mutableListOf<String>()

        @BeforeAll @JvmStatic fun setUp() {
            server = TestSupport.bootEngine {
                // Installed before Engine.start so that banners posted by the running engine are
                // recorded.
                ChatNotifier.setPostBanner { key, _, _, _ -> synchronized(banners) { banners += key } }
                Engine.start()
            }
        }

        @AfterAll @JvmStatic fun tearDown() { Engine.stop(); server.stop() }
    }

    /**
     * Returns a registered, connected peer; each test closes it through use.
     */
    private fun peer(name: String) = TestPeer(server.url, name = name).apply { register(); connect() }
    /**
     * Wraps an incoming (mine = false) message as a chat.msg payload, with a random id unless one
     * is given.
     */
    private fun chatMsg(text: String, id: String = UUID.randomUUID().toString()) =
        JSONObject().put("msg", ChatStore.toJson(ChatMessage(id, text, mine = false, at = System.currentTimeMillis())))

    @Test fun `an accepted chat request leads to a two-way conversation`() = peer("Ana").use { ana ->
        ana.send(Identity.norritixId(), "friend.request", JSONObject().put("name", "Ana").put("about", "hi"))
        until { ChatManager.incoming.value?.norritixId == ana.id }
        // Accepting sends friend.accept to Ana and makes her an active friend.
        ChatManager.acceptIncoming()
        ana.next("friend.accept")
        until { FriendManager.friends.value.any { it.uuid == ana.id && it.active } }

        ChatManager.startChat(ana.id, "Ana")
        // Ana is an accepted friend, so the chat opens as ACTIVE.
        assertEquals(ChatStatus.ACTIVE, ChatManager.activeChat.value?.status)
        ana.send(Identity.norritixId(), "chat.msg", chatMsg("hello", "m1"))
        // With the chat open, the incoming message is marked read and a chat.read carrying its id
        // goes back.
        until { ChatManager.messages.value.any { it.id == "m1" && it.read } }
        assertEquals("m1", ana.next("chat.read").data.getJSONArray("ids").getString(0))

        ChatManager.sendMessage("hi Ana")
        assertEquals("hi Ana", ChatStore.fromJson(ana.next("chat.msg").data.getJSONObject("msg")).text)
        // My message counts as delivered once it is sent and no longer pending.
        until { ChatManager.messages.value.any { it.mine && it.sent && !it.pending } }
        val mine = ChatManager.messages.value.first { it.mine }
        ChatManager.editMessage(mine, "hi Ana!")
        assertEquals("hi Ana!", ana.next("chat.edit").data.getString("text"))
        ChatManager.deleteMessage(mine)
        assertEquals(mine.id, ana.next("chat.delete").data.getString("id"))
        // After the delete only Ana's "m1" is left.
        assertEquals(listOf("m1"), ChatManager.messages.value.map { it.id })
        assertTrue(HistoryStore.events.value.any { it.norritixId == ana.id && it.kind == HistoryKind.CHAT })
        ChatManager.closeChat()
    }

    @Test fun `messages of a closed chat count as unread until it is opened`() = peer("Bo").use { bo ->
        repeat(2) { bo.send(Identity.norritixId(), "chat.msg", chatMsg("ping $it")) }
        // Two messages to a closed chat give an unread count of 2 and a banner keyed by Bo's id.
        until { ChatManager.unread.value[bo.id] == 2 }
        assertTrue(synchronized(banners) { bo.id in banners })
        ChatManager.startChat(bo.id, "Bo")
        // Bo was never accepted as a friend, and the chat opens as WAITING instead of ACTIVE.
        assertEquals(ChatStatus.WAITING, ChatManager.activeChat.value?.status)
        // Opening the chat sends one chat.read with both ids and removes the unread entry.
        assertEquals(2, bo.next("chat.read").data.getJSONArray("ids").length())
        assertEquals(null, ChatManager.unread.value[bo.id])
        ChatManager.closeChat()
    }

    @Test fun `a permanent block drops later requests`() = peer("Cy").use { cy ->
        val me = Identity.norritixId()
        cy.send(me, "friend.request", JSONObject().put("name", "Cy"))
        until { FriendManager.pendingIn.value.any { it.norritixId == cy.id } }
        FriendManager.blockChatRequest(cy.id, "Cy", permanent = true)
        cy.next("friend.block")
        // Cy's second request comes after the permanent block.
        cy.send(me, "friend.request", JSONObject().put("name", "Cy"))
        // Di's request is sent after Cy's; once it is seen and declined, Cy's request has had its
        // turn, so Cy's absence from pendingIn shows it was dropped.
        peer("Di").use { di ->
            di.send(me, "friend.request", JSONObject().put("name", "Di"))
            until { FriendManager.pendingIn.value.any { it.norritixId == di.id } }
            FriendManager.declineChatRequest(di.id, "Di")
        }
        assertTrue(FriendManager.pendingIn.value.none { it.norritixId == cy.id })
    }

    @Test fun `a forward reaches every target`() = peer("Ed").use { ed ->
        peer("Flo").use { flo ->
            val m = ChatMessage("x", "news", mine = false, at = 1L, senderName = "Zed")
            // Forwards m to both peers with the note "look".
            ChatManager.forwardMessage(m, listOf(ed.id, flo.id), "look")
            for (p in listOf(ed, flo)) {
                // Each target first receives the quoted forward, with its text, the forward flag
                // and the original author "Zed".
                val fwd = ChatStore.fromJson(p.next("chat.msg").data.getJSONObject("msg"))
                assertEquals(Triple("news", true, "Zed"), Triple(fwd.text, fwd.quotedForward, fwd.quotedAuthorName))
                // The note arrives as a second message, so two messages are stored per target.
                assertEquals("look", ChatStore.fromJson(p.next("chat.msg").data.getJSONObject("msg")).text)
                assertEquals(2, ChatStore.load(p.id).size)
            }
        }
    }

    @Test fun `clearing a chat history drops its messages and unread count`() = peer("Gil").use { gil ->
        gil.send(Identity.norritixId(), "chat.msg", chatMsg("old"))
        until { ChatManager.unread.value[gil.id] == 1 }
        // Clearing removes the stored messages and the unread entry together.
        ChatManager.clearChatHistory(gil.id)
        assertTrue(ChatStore.load(gil.id).isEmpty())
        assertEquals(null, ChatManager.unread.value[gil.id])
    }
}
