package pro.norritix.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WebAsset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import pro.norritix.shared.DesktopSources

internal class WindowItem(
    private val items: List<DesktopSources.Source>,
    private val thumbs: SnapshotStateMap<Pair<Boolean, String>, ImageBitmap>,
    private val onPick: (DesktopSources.Source) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val s = items[index]
        // Windows look up thumbnails under true plus the id and screens under false, so a screen
        // and a window with the same id keep separate thumbnails.
        SourceCard(
            s.title,
            Icons.Filled.WebAsset,
            thumbs[true to s.id],
            { onPick(s) },
        )
    }
}
