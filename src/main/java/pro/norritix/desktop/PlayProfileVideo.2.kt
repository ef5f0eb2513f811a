package pro.norritix.desktop

// ================================================================
// playProfileVideo() — playing the profile video at the given index.
// ================================================================

private suspend fun playProfileVideo(me: String, index: Int) {
    // The index is passed through unchanged, without validation here.
    ProfileVideo.play(me, index)
}
