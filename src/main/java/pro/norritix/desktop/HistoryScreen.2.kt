package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.norritix.shared.HistoryStore
import pro.norritix.shared.NorritixSystems
import pro.norritix.shared.L

@Composable
fun HistoryScreen() {
    // Keyed on Unit, so this runs once when the screen enters composition, not on recomposition;
    // loading happens before stamping.
    LaunchedEffect(Unit) { HistoryStore.ensureLoaded(); HistoryStore.stampSystems() }
    val events by HistoryStore.events.collectAsState()
    var search by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    // Id of the row currently swiped open, so only one row is open at a time.
    var swipedId by remember { mutableStateOf<String?>(null) }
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
                lazyItems(shown, swipedId, { swipedId = it }, this)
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
            title = L("Are you sure you want to delete the history? This action is permanent and cannot be undone."),
            confirmLabel = L("Delete"),
            confirmColor = Color.Red.copy(alpha = 0.85f),
            neutralLabel = AnnotatedString(if (filtered) L("Delete selected History") else L("Delete all History")),
            onDismiss = { confirmDelete = false },
            onConfirm = {
                confirmDeleteAction(filtered, shown)
                confirmDelete = false
                search = ""
            },
        )
    }
    }
}
