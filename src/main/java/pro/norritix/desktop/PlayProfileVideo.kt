package pro.norritix.desktop

import androidx.compose.runtime.MutableState

/** Plays [norritixId]'s video at index [i], shifted down by one when an image is set. */
private suspend fun playProfileVideo(
  norritixId: String,
  i: Int,
  image: MutableState<String?>,
) = ProfileVideo.play(
  norritixId, i - (if (image.value != null) 1 else 0)
)
