package pro.norritix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import pro.norritix.shared.ChatManager
import pro.norritix.shared.GroupManager
import pro.norritix.shared.HistoryEvent
import pro.norritix.shared.L
import pro.norritix.shared.NorritixSystems
import pro.norritix.shared.SouverainsApi

/** Resolves the *live* group profile for a history entry (by group id, scoped to its system,
 *  then by key). */
fun liveGroup(ev: HistoryEvent): SouverainsApi.GroupProfile? {
    val gid = ev.groupId ?: return null
    val groups = GroupManager.groups.value
    val fallbackSys = NorritixSystems.defaultSystem()?.id
    val syId = historySystemId(ev)
    // A group with no system of its own counts as belonging to the default system; if no id
    // matches in this history entry's system, the match falls back to the group whose key equals
    // the entry's norritixId.
    return (groups.firstOrNull { it.id == gid && (it.systemId ?: fallbackSys) == syId })
        ?: groups.firstOrNull { it.key == ev.norritixId }
}

private fun historySystemId(ev: HistoryEvent): String? {
    ev.systemId?.let { return it }
    // Without a stored system id, group entries take the system from the norritixId and direct
    // entries from the known system, before falling back to the default system.
    val syId = if (ev.groupId != null) ChatManager.groupSystemIdFrom(ev.norritixId) else ChatManager.knownSystem(ev.norritixId)?.id
    return syId ?: NorritixSystems.defaultSystem()?.id
}

private fun historySystem(ev: HistoryEvent): HistorySystem {
    // A stored system id that no longer resolves to a live system uses the name and color saved on
    // the entry, and is never treated as the default.
    if (ev.systemId != null) {
        val live = NorritixSystems.byId(ev.systemId)
        return if (live != null) HistorySystem(live.name, BrandTheme.palette(live.id), live.isDefault)
        else HistorySystem(ev.systemName.orEmpty(), SystemPalette.forHex(ev.systemColor ?: "#0063A9"), false)
    }
    val syId = if (ev.groupId != null) ChatManager.groupSystemIdFrom(ev.norritixId) else ChatManager.knownSystem(ev.norritixId)?.id
    val sys = NorritixSystems.byId(syId) ?: NorritixSystems.defaultSystem()
    // With no system resolved at all, the row counts as the default system.
    return HistorySystem(sys?.name.orEmpty(), BrandTheme.palette(sys?.id), sys?.isDefault ?: true)
}

/**
 * Swipe-to-delete row. Dragging left past half of one action width reveals a "Delete"
 * button; tapping it calls [onDelete] and closes the row. Smaller drags spring back to
 * closed. The row also offers "Delete" in its context menu.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HistorySwipeRow(
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    // This must equal the 84.dp width of the Delete box, or the open row would not line up with
    // the button.
    val actionWidthPx = with(LocalDensity.current) { 84.dp.toPx() }
    val scope = rememberCoroutineScope()
    val offsetX = remember { Animatable(0f) }
    val snap = spring<Float>(dampingRatio = 0.85f, stiffness = 400f)
    // Keyed on open, so changes made by the caller also animate the row.
    LaunchedEffect(open) { offsetX.animateTo(if (open) -actionWidthPx else 0f, snap) }
    // Horizontal wheel deltas settle the row open or closed once the wheel has been idle for 100ms.
    var lastWheelDx by remember { mutableStateOf(0f) }
    var wheelSettleJob by remember { mutableStateOf<Job?>(null) }
    val menuItemsProvider = remember(onDelete) {
        { listOf(ContextMenuItem(L("Delete")) { onDelete() }) }
    }
    ContextMenuArea(items = menuItemsProvider) {
        // IntrinsicSize.Min lets the Delete box's fillMaxHeight match the content's height.
        Box(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .width(84.dp)
                    .fillMaxHeight()
                    .background(Color.Red)
                    .clickable {
                        onDelete()
                        onOpenChange(false)
                    },
                contentAlignment = Alignment.Center,
            ) {
                BasicText(L("Delete"), style = TextStyle(color = Color.White))
            }
            Box(
                Modifier
                    .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                    .pointerInput(onOpenChange) {
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                val shouldOpen = offsetX.value < -actionWidthPx / 2f
                                scope.launch { offsetX.animateTo(if (shouldOpen) -actionWidthPx else 0f, snap) }
                                onOpenChange(shouldOpen)
                            },
                        ) { change, dx ->
                            change.consume()
                            // Clamped so the row cannot move right of closed or further left than
                            // the action width.
                            scope.launch { offsetX.snapTo((offsetX.value + dx).coerceIn(-actionWidthPx, 0f)) }
                        }
                    }
                    .onPointerEvent(PointerEventType.Scroll) { event ->
                        val dx = event.changes.firstOrNull()?.scrollDelta?.x ?: 0f
                        if (dx != 0f) {
                            lastWheelDx = dx
                            // Each new wheel delta restarts the 100ms wait, so only the sign of
                            // the last delta decides; positive opens.
                            wheelSettleJob?.cancel()
                            wheelSettleJob = scope.launch {
                                delay(100)
                                val shouldOpen = lastWheelDx > 0f
                                offsetX.animateTo(if (shouldOpen) -actionWidthPx else 0f, snap)
                                onOpenChange(shouldOpen)
                            }
                        }
                    },
            ) {
                content()
            }
        }
    }
}
