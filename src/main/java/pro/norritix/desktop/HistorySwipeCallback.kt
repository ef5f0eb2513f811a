/*
 * Keeps the one shared swiped-open id, so opening a row closes any other.
 */
package pro.norritix.desktop

import androidx.compose.runtime.MutableState
import pro.norritix.shared.HistoryEvent

internal class HistorySwipeCallback(
    private val ev: HistoryEvent,
    private val swipedId: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(open: Boolean) {
        // Closing clears the id only if it is this row's; closing B while A is open keeps A.
        swipedId.value = if (open) ev.id else (swipedId.value.takeUnless { it == ev.id })
    }
}
