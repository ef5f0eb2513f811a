package pro.norritix.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Grid cell of the friends screen: draws the [Entry] at the given index. */
class FriendsScreenItemContent(private val items: List<Entry>, private val nowState: MutableState<Long>) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid's item count must match items.size, or this lookup throws
        // IndexOutOfBoundsException.
        val e = items[index]
        // Reading nowState.value re-renders meeting cards when the time changes; remember(e)
        // reuses one copy handler per entry, as in the list view.
        when (e) {
            is Entry.Meeting -> MeetingCard(e.group, nowState.value, remember(e) { CopyMeetingHandler(e) })
            is Entry.Friend -> FriendCard(e.friend)
            is Entry.Group -> GroupCard(e.group)
        }
    }
}
