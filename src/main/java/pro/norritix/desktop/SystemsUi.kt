/*
 * Two dialogs over NorritixSystems: SystemsDialog lists every system with per-row actions and a
 * form to add one, and DefaultSystemDialog lists only the active ones to choose the default. Both
 * collect NorritixSystems.systems as state, so after setDefault, setActive, setColor, add or
 * remove the list redraws once the flow emits. Colours are typed as text, passed through
 * SystemPalette.parse, and stored as the string from SystemPalette.hex; text that does not parse
 * is dropped on save or keeps Add disabled. Removing a system waits for a confirmation dialog
 * whose target is held in local state.
 */
package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.norritix.shared.L
import pro.norritix.shared.NorritixSystem
import pro.norritix.shared.NorritixSystems

/**
 * A 34 dp round button; label is not drawn and only serves as the content description.
 */
@Composable
private fun IconChip(fill: Color, label: String, onClick: () -> Unit, icon: @Composable () -> Unit) = Box(
    Modifier.size(34.dp).clip(CircleShape).background(fill).semantics { contentDescription = label }.plainClickable(onClick = onClick),
    contentAlignment = Alignment.Center,
) { icon() }

/**
 * A circle filled with the palette base colour for the system's hex; 22 dp by default, 18 dp in
 * the default picker.
 */
@Composable
private fun SystemDot(s: NorritixSystem, size: Int = 22) =
    Box(Modifier.size(size.dp).clip(CircleShape).background(SystemPalette.forHex(s.colorHex).base))

/**
 * The systems explorer: every known system with its colour and address; make one the default,
 * switch it on or off, change its colour, remove it (not the built-in one), or add a new one.
 */
@Composable
fun SystemsDialog(onClose: () -> Unit) {
    val systems by NorritixSystems.systems.collectAsState()
    // name, url and color back the add form; color starts as "#", so only the digits need typing.
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var color by remember { mutableStateOf("#") }
    // The id of the one row whose colour editor is open, or null; opening another row's editor
    // replaces it, dropping unsaved text.
    var editing by remember { mutableStateOf<String?>(null) }
    var editColor by remember { mutableStateOf("") }
    // The system waiting for removal confirmation; null means no dialog.
    var removing by remember { mutableStateOf<NorritixSystem?>(null) }
    ModalPanel(L("Systems"), 560, onClose = onClose) {
        // The list is capped at 360 dp and scrolls on its own, so the add form below stays in
        // view.
        Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            systems.forEach { s ->
                val pal = SystemPalette.forHex(s.colorHex)
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.06f)).padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SystemDot(s)
                    Column(Modifier.weight(1f)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(s.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            if (s.isDefault) SystemBadge(L("Default"), pal.base)
                        }
                        Text(s.url, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, maxLines = 1)
                        if (!s.isActive()) Text(L("Switched off"), color = Brand.dangerRed, fontSize = 12.sp)
                    }
                    // Only an active, non-default system offers this, so a switched-off system
                    // cannot become the default from here.
                    if (!s.isDefault && s.isActive()) Text(
                        L("Make default"),
                        Modifier.clip(RoundedCornerShape(50)).background(PalettePane).plainClickable { NorritixSystems.setDefault(s.id) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = Color.White, fontSize = 13.sp,
                    )
                    // Opening the editor seeds its text with the system's current colour.
                    IconChip(Color.White.copy(alpha = 0.85f), L("Edit colour"), { editing = s.id; editColor = s.colorHex }, ComposableSingletonsSystemsUi.editIcon)
                    // Absent for the default system, so the default cannot be switched off here;
                    // green while the system is on.
                    if (!s.isDefault) IconChip(
                        if (s.isActive()) Brand.green else Color.White.copy(alpha = 0.12f), if (s.isActive()) L("Switch off") else L("Switch on"),
                        { NorritixSystems.setActive(s.id, !s.isActive()) }, ComposableSingletonsSystemsUi.powerIcon,
                    )
                    // Shown for every system except the one with DEFAULT_ID, including a
                    // non-built-in system that is currently the default.
                    if (s.id != NorritixSystems.DEFAULT_ID) IconChip(PaletteRed, L("Remove"), { removing = s }, ComposableSingletonsSystemsUi.deleteIcon)
                }
                // The colour editor is drawn as an extra row just under the system it edits.
                if (editing == s.id) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PanelField(editColor, { editColor = it }, "#RRGGBB", Modifier.weight(1f))
                    Capsule(L("Save"), pal.base, Icons.Filled.Check) {
                        // Text that parse rejects saves nothing, yet the editor still closes
                        // below.
                        SystemPalette.parse(editColor)?.let { NorritixSystems.setColor(s.id, SystemPalette.hex(it)) }
                        editing = null
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Text(L("Add a system"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PanelField(name, { name = it }, L("Name"))
            PanelField(url, { url = it }, L("Address, e.g. https://example.org"))
            PanelField(color, { color = it }, L("Colour, e.g. #0063A9"))
            // Parsed on every recomposition; Add is enabled only when name and address are not
            // blank and this is not null, so parsed is non-null inside the click.
            val parsed = SystemPalette.parse(color)
            PanelButton(L("Add"), enabled = name.isNotBlank() && url.isNotBlank() && parsed != null) {
                NorritixSystems.add(name.trim(), url.trim(), SystemPalette.hex(parsed!!))
                // Clears the form back to its start values, the colour back to "#".
                name = ""; url = ""; color = "#"
            }
        }
    }
    // Drawn after the panel, so the confirmation sits on top; removing is cleared after the
    // removal or on dismiss.
    removing?.let { s ->
        BrandConfirmDialog(
            L("Remove the system"), s.name, L("Its groups and chats are no longer shown on this computer."),
            L("Remove"), PaletteRed, onDismiss = { removing = null },
        ) { NorritixSystems.remove(s.id); removing = null }
    }
}

/** Pick the default system: the one new chats, groups and meetings use. */
@Composable
fun DefaultSystemDialog(onClose: () -> Unit) {
    val systems by NorritixSystems.systems.collectAsState()
    ModalPanel(L("Default system"), 440, onClose = onClose) {
        Text(L("New chats, groups and meetings use the default system."), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))
        // Switched-off systems are left out; a click makes the row's system the default and closes
        // the dialog.
        systems.filter { it.isActive() }.forEach { s ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).plainClickable { NorritixSystems.setDefault(s.id); onClose() }.padding(10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A radio ring: a 20 dp white border, filled with a white dot inside the 4 dp
                // padding only for the default system.
                Box(
                    Modifier.size(20.dp).clip(CircleShape).border(2.dp, Color.White, CircleShape).padding(4.dp)
                        .let { if (s.isDefault) it.clip(CircleShape).background(Color.White) else it },
                )
                SystemDot(s, 18)
                Text(s.name, color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
                if (s.isDefault) Text(L("Default"), color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
            }
        }
    }
}
