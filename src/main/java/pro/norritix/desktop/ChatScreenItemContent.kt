/*
 * Draws one chat list row. It adds a date separator when the message's day differs from the
 * previous one, then draws a card chosen by the first flag that matches.
 */
package pro.norritix.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatScreenItemContent(
    private val items: List<Any>,
    private val messages: List<UiMessage>,
    private val chat: ChatTarget,
    private val isGroup: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index] as UiMessage
        val day = dayOf(m.at)
        // The previous day comes from messages while the row comes from items, so both lists must
        // share indexes.
        val prev = if (index == 0) null else dayOf(messages[index - 1].at)
        if (prev != day) DateSeparator(day)
        when {
            m.friendRequest -> FriendRequestCard(m, chat)
            m.groupInvite -> GroupInviteCard(m, chat)
            m.system -> SystemLine(m)
            else -> MessageRow(m, isGroup)
        }
    }
}
