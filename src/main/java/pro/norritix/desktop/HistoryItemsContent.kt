/*
 * Draws one entry of the history list for a given index: the item is cast to HistoryEvent and
 * wrapped in a swipeable row, followed by an inset divider. The row's open state, its swipe
 * callback and its delete action all share the swipedId holder. A row counts as open only while
 * swipedId holds that event's id, so changing that one value opens or closes rows across the list.
 * The replace group and trace events started here are ended in the same branch.
 */
package pro.norritix.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pro.norritix.shared.HistoryEvent

class HistoryItemsContent(
    private val items: List<Any?>,
    private val swipedId: MutableState<String?>
) {
    @OptIn(InternalComposeApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val composer = currentComposer
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Starts at 0, so both checks below run: scope adds 0x4 if changed else 0x2, and index
        // adds 0x20 if changed else 0x10.
        var changed = 0
        if (changed and 0x6 == 0) {
            changed = changed or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            changed = changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // No step sets 0x80, so the first argument is always true; for example, nothing changed
        // gives 0x12, and 0x12 and 0x93 is 0x12, not 0x92.
        if (composer.shouldExecute(changed and 0x93 != 0x92, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, changed, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws ClassCastException if the item at index is not a HistoryEvent.
            val ev = items[index] as HistoryEvent
            composer.startReplaceGroup(102641585)
            sourceInformation(
                composer,
                "CN(ev)*184@10746L75,185@10874L54,185@10930L1895,183@10649L2176,206@12850L102:HistoryScreen.kt#hv98zt"
            )
            val open = swipedId.value == ev.id
            // Both callbacks are remembered with ev as the key, so they are rebuilt only when a
            // different event fills this slot.
            HistorySwipeRow(
                open = open,
                onOpenChange = remember(ev) {
                    HistorySwipeCallback(
                        ev = ev,
                        swipedId = swipedId
                    )
                },
                onDelete = remember(ev) {
                    HistoryDeleteAction(
                        ev = ev,
                        swipedId = swipedId
                    )
                },
                content = {
                    HistoryRowContent(
                        ev = ev,
                        swipedId = swipedId
                    )()
                },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 74.dp),
                color = Color.White.copy(alpha = 0.08f),
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
