package pro.norritix.desktop

import androidx.compose.animation.core.Animatable

/** Moves the row by [dx], clamped between closed (0) and 1.5 times the reveal width. */
internal suspend fun historySwipeSnap(offset: Animatable<Float, *>, dx: Float, revealPx: Float) {
    // With revealPx 100, value -140 and dx -20, the sum -160 is clamped to -150.
    offset.snapTo((offset.value + dx).coerceIn(-revealPx * 1.5f, 0f))
}
