package pro.norritix.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList
import pro.norritix.shared.SouverainsApi

// ================================================================
// addChosenVideo() — sending a video to the server (replacing or adding).
// When adding, the new index is items.size; when replacing, the given
// index is used.
// ================================================================

internal suspend fun addChosenVideo(
    me: String,
    prepared: ProfileVideo.Prepared,
    replacing: Boolean,
    index: Int,
    items: SnapshotStateList<AboutItem>
): Result<Unit> {
    // Adding appends at the end (items.size); replacing uses the given index
    val idx = if (replacing) index else items.size
    // The result goes back to the caller; nothing is shown here. When adding to three items, index
    // 3 is sent with replacing false.
    return SouverainsApi.addProfileVideo(
        me, prepared.videoBase64, prepared.coverBase64, idx, replacing
    )
}
