/*
 * Shows a modal picker that lists the desktop's screens and windows as cards in a three-column
 * grid and reports the chosen source through onPick. A single LaunchedEffect fetches the sources
 * on the IO dispatcher and then fills in thumbnails one by one. Until the sources arrive, a
 * spinner is shown. The grid and each card read from shared Compose state (screens, windows and
 * the thumbs map), so every thumbnail that lands recomposes only the card it belongs to.
 */
package pro.norritix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.WebAsset
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.norritix.shared.DesktopSources
import pro.norritix.shared.L

@Composable
fun SharePicker(onClose: () -> Unit, onPick: (DesktopSources.Source) -> Unit) {
    // A null value means loading and shows the spinner; an empty list means loaded with no
    // screens, and the Screens section is then left out.
    var screens by remember { mutableStateOf<List<DesktopSources.Source>?>(null) }
    var windows by remember { mutableStateOf(emptyList<DesktopSources.Source>()) }
    // The key pairs isWindow with id, so a screen and a window with the same id, such as 1, get
    // separate thumbnails.
    val thumbs = remember { mutableStateMapOf<Pair<Boolean, Long>, ImageBitmap>() }
    // With a Unit key, this effect runs once while the picker stays in composition and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) {
        val (s, w) = withContext(Dispatchers.IO) { loadSources() }
        // Both lists are set before any thumbnail loads, so the cards appear right away with icon
        // placeholders.
        screens = s
        windows = w
        // Load a thumbnail for every source, one after another, off the UI thread.
        for (src in s + w) {
            // A source with no thumbnail is skipped, and its card keeps showing the icon.
            val bmp = withContext(Dispatchers.IO) { loadThumbnail(src) } ?: continue
            thumbs[src.isWindow to src.id] = bmp.toComposeImageBitmap()
        }
    }
    ModalPanel(L("Share screen"), 760, onClose = onClose) {
        val s = screens
        if (s == null) {
            Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) {
                CircularProgressIndicator(color = Color.White, modifier = Modifier.size(32.dp))
            }
        } else {
            // The height is capped at 560dp, so longer lists scroll inside the panel.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                if (s.isNotEmpty()) {
                    // The title spans maxLineSpan, the whole row of three columns, so each section
                    // starts on a fresh row.
                    item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle(L("Screens")) }
                    val indexed = s.withIndex().toList()
                    // The "s" prefix keeps screen keys apart from window keys, which use "w", in
                    // this shared grid; for example, screen 2 gets "s2" and window 2 gets "w2".
                    val key = ScreenItemKey({ "s${((it as IndexedValue<*>).value as DesktopSources.Source).id}" }, indexed)
                    items(indexed.size, key = { key(it)!! }, span = ScreenItemSpan({ _, _ -> GridItemSpan(1) }, indexed),
                        contentType = ScreenContentType(ScreenNullContentType, indexed)) { ScreenItem(indexed, s, thumbs, onPick)(this, it) }
                }
                // If both lists are empty, the grid renders nothing at all.
                if (windows.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle(L("Windows")) }
                    val w = windows
                    val key = WindowItemKey({ "w${(it as DesktopSources.Source).id}" }, w)
                    items(w.size, key = { key(it)!! }, span = WindowItemSpan({ _, _ -> GridItemSpan(1) }, w),
                        contentType = WindowContentType(WindowNullContentType, w)) { WindowItem(w, thumbs, onPick)(this, it) }
                }
            }
        }
    }
}

/** Icon of a screen source (cards and their labels). */
val screenIcon: ImageVector get() = Icons.Filled.DesktopWindows
/** Icon of a window source. */
val windowIcon: ImageVector get() = Icons.Filled.WebAsset

/**
 * Dimmed heading placed above each group of cards.
 */
@Composable private fun SectionTitle(text: String) {
    Text(text, color = Color.White.copy(0.6f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp))
}

/**
 * Card with a preview area and a one-line title; the whole column is the click target.
 */
@Composable internal fun SourceCard(title: String, icon: ImageVector, thumb: ImageBitmap?, onClick: () -> Unit) {
    Column(Modifier.plainClickable(onClick = onClick)) {
        // An aspect ratio of 1.6 gives a 160dp-wide card a 100dp-high preview.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(10.dp))
                .background(Color.Black.copy(0.35f)).border(1.dp, Color.White.copy(0.18f), RoundedCornerShape(10.dp)),
            Alignment.Center,
        ) {
            if (thumb != null) {
                // ContentScale.Fit keeps the whole thumbnail visible inside the 4dp inset, and the
                // dark background fills any leftover space.
                Image(thumb, contentDescription = null, modifier = Modifier.fillMaxWidth().padding(4.dp),
                    contentScale = ContentScale.Fit)
            } else {
                // When there is no thumbnail, a large faded icon stands in for the preview.
                Icon(icon, null, Modifier.size(34.dp), tint = Color.White.copy(0.4f))
            }
        }
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(14.dp), tint = Color.White.copy(0.7f))
            // Long titles are cut to one line with an ellipsis, so all cards keep the same height.
            Text(title, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 6.dp))
        }
    }
}
