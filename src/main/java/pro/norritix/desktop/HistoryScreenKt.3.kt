package pro.norritix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

import pro.norritix.shared.L

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HistorySwipeRow(
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // This equals the 84.dp delete column, so a fully open row exposes exactly that column.
    val revealPx = with(density) { 84.dp.toPx() }
    // The offset is in pixels: 0 is closed and negative values shift the row left.
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // This holds the latest horizontal step of the current drag and is reset to 0 at each drag
    // start.
    val lastDx = remember { mutableStateOf(0f) }
    val wheelSettle = remember { mutableStateOf<Job?>(null) }
    val settleSpec = remember {
        spring<Float>(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessMediumLow,
        )
    }

    // This puts the row into the state given by the caller without animation. It does nothing when
    // a drag or wheel has already brought the offset there.
    LaunchedEffect(open) {
        val target = if (open) -revealPx else 0f
        if (offset.value != target) offset.snapTo(target)
    }
    // A density change can shrink revealPx, so the offset is clamped back to the new full-open
    // position.
    LaunchedEffect(revealPx) {
        if (-offset.value > revealPx) offset.snapTo(-revealPx)
    }

    Box(Modifier.fillMaxWidth().clipToBounds()) {
        // Delete action behind the row, shown only while the row is shifted to the left
        if (offset.value < 0f) {
            Box(
                Modifier.matchParentSize().background(Color(0xFFE53935).copy(alpha = 0.85f)),
            ) {
                Column(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .width(84.dp)
                        .plainClickable(onClick = onDelete),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.Filled.Delete,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        L("Delete"),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            }
        }

        // A new handler is built when any key changes, and pointerInput keyed on it then restarts
        // gesture detection.
        val handler = remember(scope, offset, revealPx, onOpenChange) {
            HistorySwipeRowDrag(
                lastDx = lastDx,
                offset = offset,
                revealPx = revealPx,
                scope = scope,
                onOpenChange = onOpenChange,
                settleSpec = settleSpec,
            )
        }

        Box(
            modifier = Modifier
                .offset { HistorySwipeRowOffset(offset, this) }
                .background(Color.Black)
                .pointerInput(revealPx, handler)
                .onPointerEvent(
                    PointerEventType.Scroll,
                    onEvent = { event ->
                        HistorySwipeRowWheel(
                            scope = scope,
                            offset = offset,
                            revealPx = revealPx,
                            wheelSettle = wheelSettle,
                            onOpenChange = onOpenChange,
                            settleSpec = settleSpec,
                            awaitScope = this,
                            event = event,
                        )
                    },
                ),
        ) {
            content()
        }
    }
}

private fun HistorySwipeRowOffset(offset: Animatable<Float, *>, density: Density): IntOffset {
    // The offset is rounded to whole pixels and the row never moves vertically.
    return IntOffset(offset.value.roundToInt(), 0)
}

// Horizontal drag moves the row between closed (0) and fully revealed (-revealPx)
private fun HistorySwipeRowDrag(
    lastDx: MutableState<Float>,
    offset: Animatable<Float, *>,
    revealPx: Float,
    scope: CoroutineScope,
    onOpenChange: (Boolean) -> Unit,
    settleSpec: SpringSpec<Float>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectHorizontalDragGestures(
        onDragStart = { lastDx.value = 0f },
        onDragEnd = {
            val shouldOpen = if (lastDx.value != 0f) lastDx.value < 0f else offset.value < -revealPx / 2f
            onOpenChange(shouldOpen)
            scope.launch {
                offset.animateTo(if (shouldOpen) -revealPx else 0f, animationSpec = settleSpec)
            }
        },
        onHorizontalDrag = { change, dragAmount ->
            change.consume()
            lastDx.value = dragAmount
            scope.launch { offset.snapTo((offset.value + dragAmount).coerceIn(-revealPx, 0f)) }
        },
    )
}

private fun HistorySwipeRowWheel(
    scope: CoroutineScope,
    offset: Animatable<Float, *>,
    revealPx: Float,
    wheelSettle: MutableState<Job?>,
    onOpenChange: (Boolean) -> Unit,
    settleSpec: SpringSpec<Float>,
    awaitScope: AwaitPointerEventScope,
    event: PointerEvent,
) {
    if (event.type != PointerEventType.Scroll) return
    // Every change in the current event is marked consumed, so handlers that respect consumption
    // skip this wheel event.
    awaitScope.currentEvent.changes.forEach { it.consume() }

    val change = event.changes.firstOrNull() ?: return
    val primary = change.scrollDelta.x
    val secondary = change.scrollDelta.y
    // The wheel uses whichever axis moved more, so a plain vertical wheel also swipes the row. A
    // positive delta moves the row left, toward open.
    val dx = if (primary.absoluteValue > secondary.absoluteValue) primary else secondary
    // Deltas of 0.1 or less are ignored, so they change neither the offset nor the open state.
    if (dx.absoluteValue <= 0.1f) return

    // Each wheel step moves 0.45 px per unit of delta, clamped to the reveal range. For example,
    // an offset of -40 with dx 10 gives -44.5.
    val target = (offset.value - dx * 0.45f).coerceIn(-revealPx, 0f)
    // Any target left of 0, even partly shifted, is reported as open.
    onOpenChange(target < 0f)
    // The previous wheel settle is cancelled first, so the newest target always wins over a
    // half-finished animation.
    wheelSettle.value?.cancel()
    wheelSettle.value = scope.launch {
        offset.animateTo(target, animationSpec = settleSpec)
    }
}
