package pro.norritix.shared

/**
 * Hands chat notifications to the desktop: a banner per incoming message or chat request, and requests to
 * clear what is shown for a conversation or for the answered chat request. The desktop installs the callbacks.
 */
object ChatNotifier {
    @Volatile private var postBanner: ((String, String, String, Map<String, String?>) -> Unit)? = null
    @Volatile private var clearForCb: ((String) -> Unit)? = null
    @Volatile private var clearIncomingCb: (() -> Unit)? = null

    fun setPostBanner(cb: (convKey: String, title: String, body: String, extras: Map<String, String?>) -> Unit) { postBanner = cb }
    fun setClearFor(cb: (String) -> Unit) { clearForCb = cb }
    fun setClearIncomingChat(cb: () -> Unit) { clearIncomingCb = cb }

    /** Shows a banner for [convKey]; extras carry "group_id" (null for a 1:1 chat) and "sender_id". */
    internal fun post(convKey: String, title: String, body: String, groupId: Int?, senderId: String?) {
        postBanner?.invoke(convKey, title, body, mapOf("group_id" to groupId?.toString(), "sender_id" to senderId))
    }

    internal fun clearFor(convKey: String) { clearForCb?.invoke(convKey) }
    internal fun clearIncomingChat() { clearIncomingCb?.invoke() }
}
