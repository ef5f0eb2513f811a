/*
 * Shifts a swipe row's offset against a scroll step's x component, scaled by 40 and kept between
 * -1.5 times revealPx and 0. For example, x 0.5 at offset -20 gives -40.
 */
package pro.norritix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class SwipeRowSnapAction(
    private val offset: Animatable<Float, AnimationVector1D>,
    private val packedScrollDelta: Long,
    private val revealPx: Float,
) {
    suspend fun invoke() {
        // The high 32 bits of the packed offset hold the x component.
        this.offset.snapTo(
            (this.offset.value - Float.fromBits((packedScrollDelta shr 32).toInt()) * 40.0f).coerceIn(
                minimumValue = (-this.revealPx) * 1.5f,
                maximumValue = 0.0f
            )
        )
    }
}
