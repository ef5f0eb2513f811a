/*
 * Composes the body of a swipeable history row as a HistoryRow with a tap handler built from the
 * event and the shared swipedId holder. That handler lets a tap close an open swipe instead of
 * acting on the row. It is passed as the content of HistorySwipeRow.
 */
package pro.norritix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import pro.norritix.shared.HistoryEvent

internal class HistoryRowContent(
    private val ev: HistoryEvent,
    private val swipedId: MutableState<String?>
) {
    @OptIn(InternalComposeApi::class)
    @Composable
    operator fun invoke() {
        val composer = currentComposer
        // Fixed at 0, so changed and 3 is 0, which never equals 2, and the first shouldExecute
        // argument is always true.
        val changed = 0
        sourceInformation(composer, "C186@10975L1824,186@10960L1839:HistoryScreen.kt#hv98zt")
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1161445139, changed, -1,
                    "pro.norritix.desktop.HistoryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HistoryScreen.kt:186)"
                )
            }
            // The tap action is remembered per ev, so a new event in this row gets a new handler.
            HistoryRow(
                ev = ev,
                onTap = remember(ev) {
                    HistoryRowTapAction(
                        ev = ev,
                        swipedId = swipedId
                    )
                },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
