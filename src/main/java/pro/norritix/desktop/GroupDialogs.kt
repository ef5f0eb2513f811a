/*
 * Dialogs for inviting friends, creating a group and creating a meeting, all built on
 * FriendChecklist. The caller owns the checked ids in a MutableState<Set<String>>. Each row
 * toggles its id through FriendChecklistToggle, and the dialog reads the set when its button is
 * pressed. Creating a group calls GroupManager.create directly. Creating a meeting goes through
 * createMeeting, which then waits in the background for the new meeting to appear in
 * GroupManager.groups, so its alerts can be stored under its key.
 */
package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import pro.norritix.shared.GroupManager
import pro.norritix.shared.L
import pro.norritix.shared.MeetingAlertOption
import pro.norritix.shared.MeetingAlertSet
import pro.norritix.shared.MeetingAlerts
import pro.norritix.shared.MeetingPrefill
import pro.norritix.shared.MeetingSeriesInfo
import pro.norritix.shared.W

/** Checkable list of my friends (minus [exclude]); [selected] holds the checked ids. */
@Composable
fun FriendChecklist(selected: MutableState<Set<String>>, exclude: Set<String> = emptySet(), modifier: Modifier = Modifier) {
    // (id, name, about) of each friend who can be picked.
    val people = UiState.friends.filter { it.id !in exclude }.map { Triple(it.id, it.name, it.status) }
    // With nobody to pick, a hint replaces the list, and the caller's selection is left as it was.
    if (people.isEmpty()) {
        Text(W(L("No friends to invite yet")), modifier.padding(vertical = 8.dp), color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
        return
    }
    // Maps an index to the friend id. Ids serve as lazy keys, so they must be unique. The !! holds
    // because the id is a non-null String.
    val keyOf = FriendChecklistKeyAt({ (it as Triple<*, *, *>).first }, people)
    // A one-column grid capped at 260 dp tall, so a long friend list scrolls inside the dialog
    // instead of stretching it.
    LazyVerticalGrid(GridCells.Fixed(1), modifier.fillMaxWidth().heightIn(max = 260.dp)) {
        items(
            people.size,
            key = { keyOf(it)!! },
            contentType = FriendChecklistContentTypeAt(FriendChecklistNullContentType, people),
        ) { i ->
            val t = people[i]
            // Read from selected.value during composition, so a toggle recomposes the row with its
            // new look.
            val sel = t.first in selected.value
            // FriendChecklistToggle captures sel from this composition; a click removes the id if
            // it was checked and adds it otherwise.
            Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp).clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = if (sel) 0.12f else 0.04f))
                    .plainClickable(onClick = FriendChecklistToggle(sel, t, selected)).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(if (sel) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked, null, Modifier.size(20.dp), tint = if (sel) Brand.orange else Color.Gray)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(t.second, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The about line is left out when empty.
                    if (t.third.isNotEmpty()) Text(t.third, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** Picks friends (not in [exclude]) and an optional note; [onPick] gets both, then the panel closes. */
@Composable
fun FriendPickPanel(title: String, exclude: Set<String>, onDismiss: () -> Unit, onPick: (picked: List<String>, note: String) -> Unit) {
    // Remembered for the panel's lifetime, so the selection and note survive recomposition but
    // start empty each time the panel is shown.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    var note by remember { mutableStateOf("") }
    ModalPanel(title, 460, onClose = onDismiss) {
        FriendChecklist(selected, exclude)
        Spacer(Modifier.height(10.dp))
        // Input past 200 characters is cut off, not rejected.
        PanelField(note, { note = it.take(200) }, L("Add a note (optional)"))
        Spacer(Modifier.height(12.dp))
        // Disabled until at least one friend is checked. onPick runs before onDismiss and gets the
        // ids as a list plus the trimmed note.
        PanelButton(L("Invite"), enabled = selected.value.isNotEmpty()) { onPick(selected.value.toList(), note.trim()); onDismiss() }
    }
}

/** New group: name, about, the friends to invite. */
@Composable
fun CreateGroupDialog(onClose: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    val selected = remember { mutableStateOf(emptySet<String>()) }
    ModalPanel(L("New group"), 480, onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The name is capped at 60 characters and the about text at 256. The button needs only
            // a non-blank name, so a group can be created with nobody invited.
            PanelField(name, { name = it.take(60) }, L("Group name"))
            PanelField(about, { about = it.take(256) }, L("About the group (optional)"))
            Text(W(L("Invite friends")), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
            FriendChecklist(selected)
            PanelButton(L("Create group"), enabled = name.isNotBlank()) {
                // The three nulls leave out the start, end and series that createMeeting passes
                // for a meeting.
                GroupManager.create(name.trim(), about.trim(), selected.value.toList(), null, null, null)
                onClose()
            }
        }
    }
}

/** New meeting: name, about, start and duration, an optional weekly series, alerts, the invitees. */
@Composable
fun CreateMeetingDialog(prefill: MeetingPrefill?, onClose: () -> Unit) {
    val p = prefill ?: MeetingPrefill()
    var name by remember { mutableStateOf(p.name) }
    var about by remember { mutableStateOf("") }
    // The next full hour unless the prefill gives a start (epoch seconds).
    var startMs by remember { mutableStateOf(p.start?.let { it * 1000 } ?: ((System.currentTimeMillis() / 3_600_000L + 1) * 3_600_000L)) }
    var duration by remember { mutableStateOf(p.durationMinutes) }
    var weekly by remember { mutableStateOf(false) }
    var weeks by remember { mutableStateOf(4) }
    // Starts from the alerts used last time.
    var alerts by remember { mutableStateOf(MeetingAlerts.lastUsed) }
    var editingAlerts by remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf(emptySet<String>()) }
    ModalPanel(L("New meeting"), 520, onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PanelField(name, { name = it.take(60) }, L("Meeting name"))
            PanelField(about, { about = it.take(256) }, L("About the meeting (optional)"))
            MeetingTimeFields(startMs, duration, { startMs = it }, { duration = it }, Brand.orange)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Switch(weekly, { weekly = it })
                Text(L("Repeat weekly"), Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
                if (weekly) {
                    // Series lengths run from 2 to 12. The picker works with positions in this
                    // list: the default of 4 sits at index 2.
                    val counts = (2..12).toList()
                    PickerCapsule(L("{0} times", weeks), counts.map { L("{0} times", it) }, counts.indexOf(weeks)) { weeks = counts[it] }
                }
            }
            Row(Modifier.plainClickable { editingAlerts = true }, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Alarm, null, Modifier.size(20.dp), tint = if (alerts.isNotEmpty()) Brand.orange else Color.Gray)
                Spacer(Modifier.width(8.dp))
                // Shows up to two alert labels and skips unset ones; with neither set, it reads
                // "No alert".
                val labels = listOfNotNull(alerts.first, alerts.second).map { MeetingAlertOption.of(it).label }
                Text(labels.joinToString(", ").ifEmpty { L("No alert") }, color = Color.White, fontSize = 14.sp)
            }
            Text(W(L("Invite friends")), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
            FriendChecklist(selected)
            PanelButton(L("Create meeting"), enabled = name.isNotBlank()) {
                // startMs is converted back to epoch seconds, and a series is passed only when
                // weekly is on.
                createMeeting(name.trim(), about.trim(), selected.value.toList(), startMs / 1000, duration,
                    if (weekly) MeetingSeriesInfo(7, weeks) else null, alerts)
                onClose()
            }
        }
    }
    // The alerts dialog is composed only while editing. Saving replaces alerts and closes it;
    // dismissing only closes it.
    if (editingAlerts) MeetingAlertsDialog(alerts, Brand.orange, { editingAlerts = false }) { alerts = it; editingAlerts = false }
}

/**
 * Creates the meeting ([start] in epoch seconds), then gives it [alerts] once it appears among my
 * groups (its id, and so its key, is known only then).
 */
private fun createMeeting(name: String, about: String, invitees: List<String>, start: Long, minutes: Int,
                          series: MeetingSeriesInfo?, alerts: MeetingAlertSet) {
    // Records the existing group ids before create, so the new meeting can be told apart from
    // earlier groups.
    val before = GroupManager.groups.value.map { it.id }.toSet()
    // The end is start plus the duration in seconds: 45 minutes gives start + 2700. The 60L keeps
    // the product in Long.
    GroupManager.create(name, about, invitees, start, start + minutes * 60L, series)
    // Runs on a background scope, so the caller returns and the dialog can close at once.
    CoroutineScope(Dispatchers.Default).launch {
        // first suspends until a groups list holds a group that is new and has the same name and
        // start. After 30 seconds, withTimeoutOrNull gives null instead and no alerts are set. The
        // second first picks that group out of the matching list.
        val created = withTimeoutOrNull(30_000) {
            GroupManager.groups.first { gs -> gs.any { it.id !in before && it.name == name && it.meetingStart == start } }
        }?.first { it.id !in before && it.name == name && it.meetingStart == start }
        if (created != null) MeetingAlerts.setAlertsFor(created.key, alerts)
    }
}
