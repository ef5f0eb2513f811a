/*
 * Draws one lazy-list row by index, picking a friend, group or meeting row from the entry's type.
 */
package pro.norritix.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class FriendsListItemContent(
    private val items: List<Entry>,
    private val nowState: MutableState<Long>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (val e = items[index]) {
            is Entry.Friend  -> FriendRow(e.friend)
            is Entry.Group   -> GroupRow(e.group)
            is Entry.Meeting -> {
                // Reading the shared clock state here makes meeting rows recompose whenever it
                // changes.
                val now = nowState.value
                // Keyed on the entry, so the same handler is reused across recompositions until
                // the entry changes.
                val onCopy = remember(e) { CopyMeetingHandler(e) }
                MeetingRow(e.group, now, onCopy)
            }
        }
    }
}
