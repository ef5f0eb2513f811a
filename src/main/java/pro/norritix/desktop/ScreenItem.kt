/*
 * Draws one screen entry of a lazy grid as a clickable source card that hands the chosen screen to
 * onPick.
 */
package pro.norritix.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import pro.norritix.shared.DesktopSources
import pro.norritix.shared.L

internal class ScreenItem(
    private val items: List<IndexedValue<DesktopSources.Source>>,
    private val sources: List<DesktopSources.Source>,
    private val thumbs: SnapshotStateMap<Pair<Boolean, Long>, ImageBitmap>,
    private val onPick: (DesktopSources.Source) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val i = items[index]
        val s = i.value
        // When sources holds several entries, an item at position 2 is labelled "Screen 3",
        // otherwise "Entire screen"; screen thumbnails sit under key false and may be absent.
        SourceCard(
            if (sources.size > 1) L("Screen {0}", i.index + 1) else L("Entire screen"),
            screenIcon,
            thumbs[false to s.id],
            { onPick(s) },
        )
    }
}
