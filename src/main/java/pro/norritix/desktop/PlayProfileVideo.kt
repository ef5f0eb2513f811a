package pro.norritix.desktop

import androidx.compose.runtime.MutableState

/** Plays [norritixId]'s video at index [index], shifted down by one when an image is set. */
internal suspend fun playProfileVideo(
  norritixId: String,
  index: Int,
  image: MutableState<String?>,
) = ProfileVideo.play(
  norritixId, index - (if (image.value != null) 1 else 0)
)

// ================================================================
// playProfileVideo() — playing the profile video at the given index.
// ================================================================

internal suspend fun playProfileVideo(me: String, index: Int) {
    // The index is passed through unchanged, without validation here.
    ProfileVideo.play(me, index)
}
