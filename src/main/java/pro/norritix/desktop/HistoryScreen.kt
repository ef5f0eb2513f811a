package pro.norritix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.MissedVideoCall
import androidx.compose.material.icons.automirrored.filled.PhoneCallback
import androidx.compose.material.icons.automirrored.filled.PhoneForwarded
import androidx.compose.material.icons.automirrored.filled.PhoneMissed
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.norritix.shared.ChatManager
import pro.norritix.shared.FriendManager
import pro.norritix.shared.GroupManager
import pro.norritix.shared.HistoryEvent
import pro.norritix.shared.HistoryKind
import pro.norritix.shared.HistoryStore
import pro.norritix.shared.L
import pro.norritix.shared.MeetingRules
import pro.norritix.shared.NorritixSystem
import pro.norritix.shared.NorritixSystems
import pro.norritix.shared.SouverainsApi

/** Localized "day + short month" pattern (year dropped).
 *  Takes the default locale's MEDIUM date pattern and removes the year token
 *  together with its surrounding separators. */
private val shortDayMonthPattern: String by lazy {
    // A null time style yields the date-only pattern. Evaluated once, so a later change of default
    // locale is not picked up. Example: "MMM d, y" loses ", y", giving "MMM d " and then "MMM d"
    // after trim.
    DateTimeFormatterBuilder.getLocalizedDateTimePattern(
        FormatStyle.MEDIUM, null, IsoChronology.INSTANCE, Locale.getDefault()
    )
        .replace(Regex("[,./\\- ]*y+[,./\\- ]*"), " ")
        .trim()
        .ifEmpty { "d MMM" } // fallback if nothing is left after removing the year
}

/**
 * The when has no else, so every HistoryKind value needs its own arm here.
 */
private val HistoryKind.icon: ImageVector
    get() = when (this) {
        HistoryKind.CHAT -> Icons.Filled.ChatBubble
        HistoryKind.AUDIO_IN -> Icons.AutoMirrored.Filled.PhoneCallback
        HistoryKind.AUDIO_OUT -> Icons.AutoMirrored.Filled.PhoneForwarded
        HistoryKind.VIDEO_IN, HistoryKind.VIDEO_OUT -> Icons.Filled.Videocam
        HistoryKind.MISSED_AUDIO -> Icons.AutoMirrored.Filled.PhoneMissed
        HistoryKind.MISSED_VIDEO -> Icons.AutoMirrored.Filled.MissedVideoCall
        // Missed group call → people/groups glyph
        HistoryKind.MISSED_GROUP -> Icons.Filled.Groups
        // Group lifecycle events
        HistoryKind.GROUP_CREATED,
        HistoryKind.GROUP_INVITED,
        HistoryKind.GROUP_INVITE_RESENT,
        HistoryKind.GROUP_INVITE_RECEIVED -> Icons.Filled.Groups
        HistoryKind.GROUP_ENTERED -> Icons.AutoMirrored.Filled.Login
        HistoryKind.GROUP_LEFT -> Icons.AutoMirrored.Filled.Logout
        HistoryKind.GROUP_DELETED,
        HistoryKind.GROUP_MEMBER_REMOVED,
        HistoryKind.GROUP_REMOVED_BY_ADMIN -> Icons.Filled.Delete
        // Meeting lifecycle events
        HistoryKind.MEETING_CREATED,
        HistoryKind.MEETING_ACCEPTED,
        HistoryKind.MEETING_CANCELLED,
        HistoryKind.MEETING_ABSENT,
        HistoryKind.MEETING_ATTEND,
        HistoryKind.MEETING_PAST,
        HistoryKind.MEETING_INVITED,
        HistoryKind.MEETING_INVITE_RESENT,
        HistoryKind.MEETING_INVITE_RECEIVED -> Icons.Filled.CalendarMonth
        HistoryKind.MEETING_ENTERED -> Icons.AutoMirrored.Filled.Login
        HistoryKind.MEETING_LEFT -> Icons.AutoMirrored.Filled.Logout
        HistoryKind.MEETING_MEMBER_REMOVED,
        HistoryKind.MEETING_REMOVED_BY_ORGANIZER -> Icons.Filled.Delete
    }

/** Timestamp → (primary, secondary), relative to today in the system time zone.
 *    today     → ("HH:mm", null)
 *    yesterday → (L("Yesterday"), "HH:mm")
 *    this week → (day-of-week name, "HH:mm")
 *    older     → (localized short day-month date, "HH:mm") */
private fun stamp(at: Long): Pair<String, String?> {
    // Read once so the timestamp and today are placed in the same zone and their dates compare
    // consistently.
    val zone = ZoneId.systemDefault()
    val t = Instant.ofEpochMilli(at).atZone(zone)
    val today = LocalDate.now(zone)
    // Counts calendar-date boundaries, not 24-hour spans: 23:50 yesterday seen at 00:10 today
    // gives 1. A timestamp later than today gives a negative count, which falls into the weekday
    // branch below.
    val days = ChronoUnit.DAYS.between(t.toLocalDate(), today)
    val time = t.format(DateTimeFormatter.ofPattern("HH:mm")) // 24-hour raw numeric
    return when {
        days == 0L -> time to null
        days == 1L -> L("Yesterday") to time
        // Only 2..6 days back (or future dates) reach here, so a weekday name never repeats
        // today's and stays unambiguous.
        days < 7L -> t.format(DateTimeFormatter.ofPattern("EEEE")) to time
        else -> t.format(DateTimeFormatter.ofPattern(shortDayMonthPattern)) to time
    }
}

@Composable
fun HistoryScreen() {
    // Keyed on Unit, so this runs once when the screen enters composition, not on recomposition;
    // loading happens before stamping.
    LaunchedEffect(Unit) { HistoryStore.ensureLoaded(); HistoryStore.stampSystems() }
    val events by HistoryStore.events.collectAsState()
    val searchState = remember { mutableStateOf("") }
    var search by searchState
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    // Id of the row currently swiped open, so only one row is open at a time.
    val swipedId = remember { mutableStateOf<String?>(null) }
    // Activity of systems that aren't active is hidden here.
    val systems by NorritixSystems.systems.collectAsState()
    // Keyed on `systems`, so the hidden set is rebuilt only when the systems list changes.
    val hiddenSystemIds = remember(systems) { systems.filter { !it.isActive() }.map { it.id }.toSet() }
    // Multi-system mode: more than one capsule system, so the switcher is shown.
    val multiSystem = remember(systems) { NorritixSystems.capsuleSystems().size > 1 }
    // True whenever any event could be excluded from `shown`, by search or by hidden systems; it
    // picks the dialog label and is passed with `shown` to the delete action.
    val filtered = search.isNotBlank() || hiddenSystemIds.isNotEmpty()
    // Blank search matches everything; otherwise the trimmed text is a case-insensitive substring
    // test, so " ann " matches "Joanne". Hidden systems are excluded either way.
    val shown = events.filter {
        (search.isBlank() || HistoryStore.shownName(it).contains(search.trim(), ignoreCase = true))
            && (historySystemId(it) !in hiddenSystemIds)
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(L("History"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(end = 8.dp))
            // System switcher next to the title — only in multi-system mode (≥2 capsules).
            if (multiSystem) SystemCapsulesRow(Modifier.widthIn(max = 280.dp))
            SearchField(search, { search = it }, L("Search History by name"), modifier = Modifier.weight(1f))
            // Shown whenever the store has events, even when nothing matches the current filter.
            if (events.isNotEmpty()) Box(
                modifier = Modifier.size(42.dp).background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                    .plainClickable { confirmDelete = true },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Delete, L("Delete History"), Modifier.size(20.dp), tint = Color.White) }
        }

        when {
            // Order matters: an empty store shows the "no activity" message, while a store whose
            // events are all filtered out (even with a blank search, when every event belongs to a
            // hidden system) shows "No matches".
            events.isEmpty() -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Icon(Icons.Filled.History, null, Modifier.size(44.dp), tint = Color.White.copy(alpha = 0.3f))
                Spacer(Modifier.height(12.dp))
                Text(L("No chat or call activity yet"), color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp)
            }
            shown.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(L("No matches"), color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp)
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 4.dp, bottom = 16.dp)) {
                // The open row's id is hoisted here so opening one row can close another.
                lazyItems(shown, swipedId, this)
            }
        }
    }

    // Confirmation before deleting history; the wording depends on `filtered`.
    if (confirmDelete) {
        // On confirm the search is cleared after the delete action runs, so the list returns to
        // its unfiltered view.
        BrandConfirmDialog(
            "",
            "",
            title = AnnotatedString(L("Are you sure you want to delete the history? This action is permanent and cannot be undone.")),
            confirmLabel = L("Delete"),
            confirmColor = Color.Red.copy(alpha = 0.85f),
            neutralLabel = AnnotatedString(if (filtered) L("Delete selected History") else L("Delete all History")),
            onDismiss = { confirmDelete = false },
            onConfirm = {
                confirmDeleteAction(filtered, shown, confirmDeleteState, searchState)
                confirmDelete = false
                search = ""
            },
        )
    }
    }
}

@Composable
fun HistoryRow(ev: HistoryEvent, onTap: () -> Unit) {
    val missed = ev.kind.isMissed
    // Missed kinds colour both the icon and the label orange.
    val labelColor = if (missed) Brand.orange else Color.White.copy(alpha = 0.55f)
    // Live phase abonné au registry → reculé au passé quand la réunion se termine.
    val mStart = if (ev.kind.isMeeting) {
        val groups by GroupManager.groups.collectAsState()
        // This falls back to the start captured in the event when the group is no longer in the
        // registry.
        groups.find { g -> g.key == ev.norritixId }?.meetingStart ?: ev.meetingStart
    } else null
    // System of the row: the one saved on the event, else that of the group key or the contact.
    val systems by NorritixSystems.systems.collectAsState()
    // The systems value is not passed to historySystem. It is only a key, so detection runs again
    // whenever the registry emits.
    val sys = remember(ev.id, ev.systemId, systems) { historySystem(ev) }
    val sysColor = sys.palette.base
    // La photo doit s'afficher de façon fiable en lazy list → on lit
    // l'avatar COURANT du contact depuis le registry (ev.* est une capture
    // figée, éventuellement périmée). Repli sur la capture de l'événement.
    val friends by FriendManager.friends.collectAsState()
    // Only contact rows get the live avatar. Group rows always use the captured image.
    val liveB64 = when (ev.groupId) {
        null -> friends.find { f -> f.uuid == ev.norritixId }?.imageBase64
        else -> null
    }
    val b64 = liveB64 ?: ev.avatarB64
    Row(
        Modifier
            .fillMaxWidth()
            .plainClickable(onClick = onTap)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Réunion : disque de date entouré de la couleur du système à la place
        // de la photo ; la phase passée se déduit de la date de fin du groupe.
        // Sinon : avatar, entouré de la couleur du système s'il a une photo.
        if (mStart != null) {
            // This reads the current value without subscribing. The row still recomposes on group
            // changes through the collection above, which exists whenever mStart is non-null.
            val g = GroupManager.groups.value.find { it.key == ev.norritixId }
            MeetingDateDisc(
                startDate = mStart,
                size = 46,
                isPast = MeetingRules.phase(mStart, g?.meetingEnd) == MeetingRules.Phase.PAST,
                modifier = Modifier.border(1.dp, sysColor, CircleShape),
                highlighted = false,
                textColor = sys.palette.onWhite,
            )
        } else {
            // The ring is only added around a photo. Without one, the tint already carries the
            // system colour.
            val ring = if (b64 != null) {
                Modifier.border(1.dp, sysColor, CircleShape)
            } else {
                Modifier
            }
            Box(Modifier.then(ring)) {
                AvatarThumb(
                    size = 46, group = ev.groupId != null, online = false,
                    b64 = b64, tint = SurfaceInk.accent(sysColor, sys.palette.light),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                HistoryStore.shownName(ev), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // Étiquette (gauche) + nom du système si distinct (droite) sur la
            // même ligne que l'étiquette du motif.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Icon(ev.kind.icon, null, Modifier.size(14.dp), tint = labelColor)
                Text(ev.label, color = labelColor, fontSize = 14.sp)
                // The badge only shows for a named system that is not the default one. The
                // weighted spacer pushes it to the right edge.
                if (!sys.isDefault && sys.name.isNotEmpty()) {
                    Spacer(Modifier.weight(1f))
                    SystemBadge(sys.name, sysColor, modifier = Modifier.padding(end = 6.dp), selected = false)
                }
            }
        }
        val (primary, secondary) = stamp(ev.at)
        Column(horizontalAlignment = Alignment.End) {
            Text(primary, color = Color.White.copy(alpha = 0.55f), fontSize = 15.sp)
            if (secondary != null) { Text(secondary, color = Color.White.copy(alpha = 0.55f), fontSize = 15.sp) }
        }
    }
}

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

// State accessors, the settle animation for the swipe row, the item list builder, the
// delete action and the wheel handler.

private fun eventsOf(events: State<List<HistoryEvent>>): List<HistoryEvent> {
    return events.value
}

private fun searchOf(search: MutableState<String>): String {
    return search.value
}

private fun setSearch(search: MutableState<String>, value: String) {
    search.value = value
}

private fun confirmDeleteOf(confirmDelete: MutableState<Boolean>): Boolean {
    return confirmDelete.value
}

private fun setConfirmDelete(confirmDelete: MutableState<Boolean>, value: Boolean) {
    confirmDelete.value = value
}

internal fun swipedIdOf(swipedId: MutableState<String?>): String? {
    return swipedId.value
}

internal fun setSwipedId(swipedId: MutableState<String?>, value: String?) {
    swipedId.value = value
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

internal fun setLastDx(lastDx: MutableState<Float>, value: Float) {
    lastDx.value = value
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

private fun lazyItems(
    items: List<HistoryEvent>,
    swipedId: MutableState<String?>,
    listScope: LazyListScope,
) {
    // Rows are keyed by event id, so a row's state stays with its event when the list is filtered
    // or shrinks.
    listScope.items(
        items.size,
        key = HistoryItemsKeyByIndex({ eventKey(it as HistoryEvent) }, items),
        contentType = HistoryItemsContentTypeByIndex(HistoryItemsNullContentType, items),
    ) { index ->
        // Une seule ligne ouverte à la fois : celle dont l'id est mémorisé (HistoryItemsContent).
        HistoryItemsContent(items, swipedId)(this, index)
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

@Composable
private fun recomposeHistoryScreen(
    changed: Int,
    composer: Composer?,
    force: Int,
) {
    HistoryScreen()
}

@Composable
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
    val menuItemsProvider = remember(onDelete) {
        { listOf(ContextMenuItem(L("Delete")) { onDelete() }) }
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

    ContextMenuArea(items = menuItemsProvider) {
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
                        .plainClickable {
                            onDelete()
                            onOpenChange(false)
                        },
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
            SwipeRowDragHandler(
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
                .offset { historySwipeRowOffset(offset, this) }
                .background(Color.Black)
                .pointerInput(revealPx, handler)
                .onPointerEvent(
                    PointerEventType.Scroll,
                    onEvent = { event ->
                        historySwipeRowWheel(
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
}

private fun historySwipeRowOffset(offset: Animatable<Float, *>, density: Density): IntOffset {
    // The offset is rounded to whole pixels and the row never moves vertically.
    return IntOffset(offset.value.roundToInt(), 0)
}

// Horizontal drag moves the row between closed (0) and fully revealed (-revealPx)
private fun historySwipeRowDrag(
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

private fun historySwipeRowWheel(
    scope: CoroutineScope,
    offset: Animatable<Float, AnimationVector1D>,
    revealPx: Float,
    wheelSettle: MutableState<Job?>,
    onOpenChange: (Boolean) -> Unit,
    settleSpec: SpringSpec<Float>,
    awaitScope: AwaitPointerEventScope,
    event: PointerEvent,
) {
    if (event.type != PointerEventType.Scroll) return
    val change = event.changes.firstOrNull() ?: return
    val dx = change.scrollDelta.x
    val dy = change.scrollDelta.y
    // Only a wheel that moves more horizontally than vertically swipes the row; a vertical wheel
    // is left unconsumed, so the list still scrolls. A positive delta moves the row left, toward
    // open.
    if (dx.absoluteValue <= dy.absoluteValue) return
    // Deltas of 0.1 or less are ignored, so they change neither the offset nor the open state.
    if (dx.absoluteValue <= 0.1f) return
    // The swiping event is marked consumed, so handlers that respect consumption skip it.
    awaitScope.currentEvent.changes.forEach { it.consume() }

    // The row follows the wheel (SwipeRowSnapAction: 40 px per unit of delta, clamped to the drag
    // range).
    scope.launch { SwipeRowSnapAction(offset, change.scrollDelta.packedValue, revealPx).invoke() }
    // The previous wheel settle is cancelled first, so the row settles on its position only once
    // the wheel has been idle for 150 ms; a partial shift is never reported as open.
    wheelSettle.value?.cancel()
    wheelSettle.value = scope.launch {
        SwipeRowSettleAction(offset, revealPx, scope, onOpenChange, settleSpec).invoke()
    }
}
