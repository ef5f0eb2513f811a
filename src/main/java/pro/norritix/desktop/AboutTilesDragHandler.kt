/*
 * Turns a pointer drag on one tile into a live reordering of shared Compose state, then reports
 * the final order. Drag start copies items into dragStart and order. Each drag event adds to the
 * offset, maps the tile centre to a grid cell and moves the item inside order. Drag end turns
 * order into indices of dragStart, matched by identity. The caller reads dragging, dragOffset and
 * order to draw the tiles.
 */
package pro.norritix.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// ================================================================
// AboutTilesDragHandler — drag-to-reorder gesture handler for the
// About tiles grid (3 columns, 2 rows; slot 0 is not movable).
// On drag end the new order is reported as a permutation of the
// original indices, only if it differs from the identity.
// ================================================================

internal class AboutTilesDragHandler(
    private val slot: Int,
    private val items: List<AboutItem>,
    private val order: SnapshotStateList<AboutItem>,
    private val dragging: MutableState<Int?>,
    private val dragOffset: MutableState<Offset>,
    private val dragStart: MutableState<List<AboutItem>>,
    private val onReorder: (List<Int>) -> Unit,
    private val tilePx: Float, private val stepX: Float,
    private val stepY: Float, private val filled: Int
) : PointerInputEventHandler {
    /**
     * Every gesture reuses the constructor state; slot is only the starting slot, and dragging
     * then tracks where the tile currently sits.
     */
    override suspend fun PointerInputScope.invoke() {
        // Callbacks run as start, any number of drags, then end or cancel; cancel clears the drag
        // but leaves order as rearranged and reports nothing.
        detectDragGestures(
            onDragStart = { _ ->
                dragging.value = slot; dragOffset.value = Offset.Zero
                dragStart.value = items.toList()
                order.clear(); order.addAll(items)
            },
            onDragEnd = {
                val perm = order.map { dragStart.value.indexOfFirst { s -> s === it } }
                dragging.value = null; dragOffset.value = Offset.Zero
                if (perm != perm.indices.toList()) onReorder(perm)
            },
            onDragCancel = { dragging.value = null; dragOffset.value = Offset.Zero },
            onDrag = { change, delta ->
                change.consume()
                val cur = dragging.value ?: return@detectDragGestures
                dragOffset.value += delta
                fun posOf(d: Int) = Offset((d % 3) * stepX, (d / 3) * stepY)
                val c = posOf(cur) + dragOffset.value + Offset(tilePx / 2, tilePx / 2)
                val tc = (c.x / stepX).toInt().coerceIn(0, 2)
                val tr = (c.y / stepY).toInt().coerceIn(0, 1)
                val target = tr * 3 + tc
                if (target != cur && target in 1..filled) {
                    // order holds slots from 1 onward, so slot s is at index s - 1; the target
                    // check keeps the insertion within 1..filled.
                    val m = order.removeAt(cur - 1)
                    order.add(target - 1, m)
                    // Rebasing keeps the tile under the pointer: moving from slot 1 to slot 2 adds
                    // (-stepX, 0), which cancels the jump in its home position.
                    dragOffset.value += posOf(cur) - posOf(target)
                    // Later drag events measure from the new slot, so a tile can move across
                    // several cells in one gesture.
                    dragging.value = target
                }
            }
        )
    }
}
