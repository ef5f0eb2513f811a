package pro.norritix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.norritix.shared.HistoryEvent
import pro.norritix.shared.HistoryStore
import pro.norritix.shared.NorritixSystem
import pro.norritix.shared.SouverainsApi
import kotlin.math.roundToInt

// This file is one excerpt of the HistoryScreen file's top-level declarations. It holds
// state accessors, the settle animation for the swipe row, the item list builder, the
// delete action and the wheel handler, and it depends on these members declared in the
// other excerpts:
//   fun HistoryScreen(composer: Composer?, changed: Int)
//   fun HistoryRow(ev: HistoryEvent, onTap: () -> Unit, composer: Composer?, changed: Int)

private fun eventsOf(events: State<List<HistoryEvent>>): List<HistoryEvent> {
    return events.value
}

private fun searchOf(search: MutableState<String>): String {
    return search.value
}

private fun setSearch(search: MutableState<String>, s: String) {
    search.value = s
}

private fun confirmDeleteOf(confirmDelete: MutableState<Boolean>): Boolean {
    return confirmDelete.value
}

private fun setConfirmDelete(confirmDelete: MutableState<Boolean>, z: Boolean) {
    confirmDelete.value = z
}

internal fun swipedIdOf(swipedId: MutableState<String?>): String? {
    return swipedId.value
}

internal fun setSwipedId(swipedId: MutableState<String?>, s: String?) {
    swipedId.value = s
}

private fun systemsNowOf(systemsNow: State<List<NorritixSystem>>): List<NorritixSystem> {
    return systemsNow.value
}

private fun systemsOf(systemsNow: State<List<NorritixSystem>>): List<NorritixSystem> {
    return systemsNow.value
}

private fun friendsOf(friendsNow: State<List<SouverainsApi.NorritixProfile>>): List<SouverainsApi.NorritixProfile> {
    return friendsNow.value
}

internal fun lastDxOf(lastDx: MutableState<Float>): Float {
    return lastDx.value
}

internal fun setLastDx(lastDx: MutableState<Float>, f: Float) {
    lastDx.value = f
}

private fun wheelSettleOf(wheelSettle: MutableState<Job?>): Job? {
    return wheelSettle.value
}

private fun setWheelSettle(wheelSettle: MutableState<Job?>, job: Job?) {
    wheelSettle.value = job
}

internal fun settle(
    scope: CoroutineScope,
    onOpenChange: (Boolean) -> Unit,
    offset: Animatable<Float, AnimationVector1D>,
    revealPx: Float,
    settleSpec: SpringSpec<Float>,
    target: Boolean,
) {
    scope.launch {
        offset.animateTo(
            if (target) -revealPx else 0f,
            settleSpec,
        )
    }
    // The open state is reported right away, while the animation is still running.
    onOpenChange(target)
}

private fun onSearchChange(search: MutableState<String>, text: String) {
    setSearch(search, text)
}

private fun eventKey(event: HistoryEvent): Any {
    return event.id
}

private fun historyItems(
    shown: List<HistoryEvent>,
    swipedId: MutableState<String?>,
    lazyColumn: LazyListScope,
) {
    val items = shown
    // Rows are keyed by event id, so a row's state stays with its event when the list is filtered
    // or shrinks.
    lazyColumn.items(
        items,
        key = { eventKey(it) },
    ) { ev ->
        // Une seule ligne ouverte à la fois : celle dont l'id est mémorisé.
        HistorySwipeRow(
            ev,
            open = swipedIdOf(swipedId) == ev.id,
            onOpenChange = { open -> setSwipedId(swipedId, if (open) ev.id else null) },
        )
    }
}

private fun confirmDeleteAction(
    filtered: Boolean,
    shown: List<HistoryEvent>,
    confirmDelete: MutableState<Boolean>,
    search: MutableState<String>,
) {
    // The confirmation closes before either purge runs.
    setConfirmDelete(confirmDelete, false)
    if (filtered) {
        // Purge seulement les entrées FILTRÉES (les autres restent).
        HistoryStore.remove(
            shown
                .map {
                    it.id
                }.toSet(),
        )
        // Clear the search, since every entry it matched has just been removed.
        setSearch(search, "")
    } else {
        // With no filter, the whole history is cleared.
        HistoryStore.clear()
    }
}

private fun recomposeHistoryScreen(
    changed: Int,
    composer: Composer?,
    force: Int,
) {
    HistoryScreen(
        composer = composer,
        changed = updateChangedFlags(changed or 0x1),
    )
}

private fun recomposeHistoryRow(
    ev: HistoryEvent,
    onTap: () -> Unit,
    changed: Int,
    composer: Composer?,
    force: Int,
) {
    HistoryRow(
        ev = ev,
        onTap = onTap,
        composer = composer,
        changed = updateChangedFlags(changed or 0x1),
    )
}

private fun swipeOffsetPixels(
    offset: Animatable<Float, AnimationVector1D>,
    density: Density,
): IntOffset {
    // The offset is rounded to whole pixels, and the row moves only horizontally.
    val x = offset.value.roundToInt()
    return IntOffset(x, 0)
}

// Scroll souris horizontal → glissement de la ligne (la tête suit la roulette),
// elle se fixe peu après le dernier cran. Scroll vertical = liste normale
// (non consommé).
private fun onWheel(
    scope: CoroutineScope,
    offset: Animatable<Float, AnimationVector1D>,
    revealPx: Float,
    wheelSettle: MutableState<Job?>,
    onOpenChange: (Boolean) -> Unit,
    settleSpec: SpringSpec<Float>,
    pointer: AwaitPointerEventScope,
    e: PointerEvent,
) {
    // The scroll delta is read from the first change only.
    val d = e.changes.first().scrollDelta
    // Only scrolls that are more horizontal than vertical move the row. Ties and vertical scrolls
    // return unconsumed so the list still scrolls.
    if (kotlin.math.abs(d.x) <= kotlin.math.abs(d.y)) return
    e.changes.forEach { it.consume() }
    scope.launch {
        // The row follows the wheel and stays between fully revealed and closed. With revealPx 80,
        // offset -30 and d.x 20, it goes to -50.
        offset.snapTo((offset.value - d.x).coerceIn(-revealPx, 0f))
    }
    // Cancelling the pending settle restarts the 250 ms wait on every notch, so the row settles
    // only after the wheel stops.
    wheelSettleOf(wheelSettle)?.cancel()
    setWheelSettle(
        wheelSettle,
        scope.launch {
            delay(250)
            // The row opens once it is past halfway. With revealPx 80, any offset at or below -40
            // opens it.
            val open = offset.value <= -revealPx / 2f
            settle(scope, onOpenChange, offset, revealPx, settleSpec, open)
        },
    )
}
