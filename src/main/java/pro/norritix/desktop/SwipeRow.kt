package pro.norritix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import kotlinx.coroutines.CoroutineScope

/** Shared settle step of the swipe rows (drag end and wheel pause). */
internal object SwipeRow {
    /** Animates the row fully open or closed and reports [open] at once. */
    fun settle(
        scope: CoroutineScope,
        onOpenChange: (Boolean) -> Unit,
        offset: Animatable<Float, AnimationVector1D>,
        revealPx: Float,
        settleSpec: SpringSpec<Float>,
        open: Boolean,
    ) = settle(scope, onOpenChange, offset, revealPx, settleSpec, target = open)
}
