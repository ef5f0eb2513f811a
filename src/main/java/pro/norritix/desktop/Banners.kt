/*
 * Forwards chat notifications from ChatNotifier to the replaceable show callback. It marks a
 * notification muted when its conversation is muted, or, for non-group messages, when its sender
 * is muted. Clear requests are accepted and ignored.
 */
package pro.norritix.desktop

import pro.norritix.shared.ChatNotifier
import pro.norritix.shared.ContactMute

internal object Banners {
    @Volatile var show: ((title: String, body: String, muted: Boolean) -> Unit)? = null

    fun install() {
        ChatNotifier.setPostBanner { convKey, title, body, extras ->
            val groupId = extras["group_id"]
            val muted = ContactMute.isMuted(convKey) ||
                (groupId.isNullOrEmpty() && ContactMute.isMuted(extras["sender_id"]))
            show?.invoke(title, body, muted)
        }
        ChatNotifier.setClearFor { }
        ChatNotifier.setClearIncomingChat { }
    }
}
