/*
 * Deletes one history row: clears the shared swiped-open id first, then removes the event's id
 * from HistoryStore.
 */
package pro.norritix.desktop

import androidx.compose.runtime.MutableState
import pro.norritix.shared.HistoryEvent
import pro.norritix.shared.HistoryStore

internal class HistoryDeleteAction(
    private val ev: HistoryEvent,
    private val swipedId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        swipedId.value = null
        HistoryStore.remove(setOf(ev.id))
    }
}
