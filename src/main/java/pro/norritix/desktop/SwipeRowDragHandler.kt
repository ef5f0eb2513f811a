/*
 * Drives a swipe-to-reveal row from horizontal drag gestures. Each drag step is consumed, stored
 * in lastDx and passed with the offset to historySwipeSnap. When the drag ends or is cancelled,
 * the row settles open or closed through SwipeRow.settle, based on the last step and the current
 * offset.
 */
package pro.norritix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * lastDx is shared state: it is written on every drag step and read once when the gesture
 * finishes.
 */
internal class SwipeRowDragHandler(
    private val lastDx: MutableState<Float>,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val revealPx: Float,
    private val scope: CoroutineScope,
    private val onOpenChange: (Boolean) -> Unit,
    private val settleSpec: SpringSpec<Float>,
) : PointerInputEventHandler {
    /**
     * A drag that ends and a drag that is cancelled settle by the same rule.
     */
    override suspend fun PointerInputScope.invoke() {
        // Resetting lastDx on start keeps the previous gesture's last step from deciding this one.
        detectHorizontalDragGestures(
            onDragStart = {
                lastDx.value = 0f
            },
            onDragEnd = {
                end(
                    offset = offset,
                    revealPx = revealPx,
                    lastDx = lastDx,
                    scope = scope,
                    onOpenChange = onOpenChange,
                    settleSpec = settleSpec
                )
            },
            onDragCancel = {
                end(
                    offset = offset,
                    revealPx = revealPx,
                    lastDx = lastDx,
                    scope = scope,
                    onOpenChange = onOpenChange,
                    settleSpec = settleSpec
                )
            },
            onHorizontalDrag = { change: PointerInputChange, dx: Float ->
                change.consume()
                lastDx.value = dx
                scope.launch {
                    historySwipeSnap(offset, dx, revealPx)
                }
            }
        )
    }
}

// A clear last drag step decides the direction; otherwise the row opens if revealed past half.
private fun end(
    offset: Animatable<Float, AnimationVector1D>,
    revealPx: Float,
    lastDx: MutableState<Float>,
    scope: CoroutineScope,
    onOpenChange: (Boolean) -> Unit,
    settleSpec: SpringSpec<Float>,
) {
    // With revealPx 80, a last step of -6 opens the row and +6 closes it, whatever the offset.
    // With a step of 2, the offset decides: -50 is past -40 and opens, while -30 closes.
    SwipeRow.settle(
        scope = scope,
        onOpenChange = onOpenChange,
        offset = offset,
        revealPx = revealPx,
        settleSpec = settleSpec,
        open = if (abs(lastDx.value) > 4.0f) lastDx.value < 0.0f else offset.value < -revealPx / 2
    )
}
