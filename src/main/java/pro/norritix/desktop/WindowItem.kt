/*
 * Draws one window entry of a lazy grid as a clickable source card, labelled with the window
 * title, that hands the window to onPick.
 */
package pro.norritix.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import pro.norritix.shared.DesktopSources

internal class WindowItem(
    private val items: List<DesktopSources.Source>,
    private val thumbs: SnapshotStateMap<Pair<Boolean, Long>, ImageBitmap>,
    private val onPick: (DesktopSources.Source) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val s = items[index]
        // Window thumbnails sit under key true, kept apart from screen thumbnails under false.
        SourceCard(
            s.title,
            windowIcon,
            thumbs[true to s.id],
            { onPick(s) },
        )
    }
}
