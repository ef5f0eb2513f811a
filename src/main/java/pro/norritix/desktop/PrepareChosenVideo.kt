package pro.norritix.desktop

import java.io.File

// ================================================================
// Adding a video from a file — file payload preparation.
// ================================================================

internal fun prepareChosenVideo(f: File): Pair<ProfileVideo.Prepared?, String?> = ProfileVideo.prepare(f)
