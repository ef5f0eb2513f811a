/*
 * After a 150 ms pause, settles a swipe row open or closed by where its offset stands at that
 * moment, without looking at drag direction.
 */
package pro.norritix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SwipeRowSettleAction(
    private val offset: Animatable<Float, AnimationVector1D>,
    private val revealPx: Float,
    private val scope: CoroutineScope,
    private val onOpenChange: (Boolean) -> Unit,
    private val settleSpec: SpringSpec<Float>,
) {
    suspend fun invoke() {
        delay(150)
        // With revealPx 80, an offset of -50 is below -40 and opens, while -30 closes.
        SwipeRow.settle(
            scope = this.scope,
            onOpenChange = this.onOpenChange,
            offset = this.offset,
            revealPx = this.revealPx,
            settleSpec = this.settleSpec,
            open = this.offset.value < (-this.revealPx) / 2
        )
    }
}
