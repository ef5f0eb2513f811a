package pro.norritix.desktop

import pro.norritix.shared.SouverainsApi

/** The pages of the main shell. */
enum class Screen { FRIENDS, HISTORY, MAP, SETTINGS }

/** A friend row of the friends screen. [status] is the about text, [photo] the base64 avatar. */
data class FriendItem(
    val id: String,
    val name: String,
    val status: String,
    val photo: String?,
    val active: Boolean,
    val unread: Int,
    val norritixId: String? = id,
    val presence: SouverainsApi.Presence = SouverainsApi.Presence.OFFLINE,
    val systemId: String? = null,
)

/** A one-to-one call as the UI shows it (outgoing, incoming or active). [at] in epoch ms. */
data class CallItem(val remoteId: String, val remoteName: String, val video: Boolean, val at: Long, val connected: Boolean = false)

/** What a pending request asks: a chat (friendship) or joining a group. */
enum class RequestType { CHAT, GROUP }

/** Unread summary of one group conversation. */
data class GroupSummary(val chatId: String, val name: String, val unread: Int)
