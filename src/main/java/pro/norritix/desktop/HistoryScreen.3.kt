package pro.norritix.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.PhoneDisabled
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import pro.norritix.shared.FriendManager
import pro.norritix.shared.GroupManager
import pro.norritix.shared.HistoryEvent
import pro.norritix.shared.HistoryKind
import pro.norritix.shared.HistoryStore
import pro.norritix.shared.MeetingRules
import pro.norritix.shared.NorritixSystems

@Composable
fun HistoryRow(ev: HistoryEvent, onTap: () -> Unit) {
    val missed = ev.kind.isMissed()
    // Missed kinds colour both the icon and the label orange.
    val line = if (missed) Brand.orange else Color.White.copy(alpha = 0.55f)
    // Live phase abonné au registry → reculé au passé quand la réunion se termine.
    val mStart = if (ev.kind.isMeeting()) {
        val groups by GroupManager.groups.collectAsState()
        // This falls back to the start captured in the event when the group is no longer in the
        // registry.
        groups.find { g -> g.key == ev.norritixId }?.meetingStart ?: ev.meetingStart
    } else null
    // Système détecté localement (créateur de la réunion pour une réunion).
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
                Icon(ev.kind.getIcon(), null, Modifier.size(14.dp), tint = line)
                Text(ev.label, color = line, fontSize = 14.sp)
                // The badge only shows for a named system that is not the default one. The
                // weighted spacer pushes it to the right edge.
                if (!sys.isDefault && sys.name.isNotEmpty()) {
                    Spacer(Modifier.weight(1f))
                    SystemBadge(sys.name, sysColor, modifier = Modifier.padding(end = 6.dp), selected = false)
                }
            }
        }
        val (clock, days) = stamp(ev.at)
        Column(horizontalAlignment = Alignment.End) {
            Text(clock, color = Color.White.copy(alpha = 0.55f), fontSize = 15.sp)
            if (days != null) { Text(days, color = Color.White.copy(alpha = 0.55f), fontSize = 15.sp) }
        }
    }
}

/**
 * The when is exhaustive, so any new HistoryKind must get an icon here or the code will not
 * compile.
 */
private fun HistoryKind.getIcon() = when (this) {
    HistoryKind.OUT_REQUEST, HistoryKind.OUT_MEETING -> Icons.AutoMirrored.Filled.CallMade
    HistoryKind.OUT_CANCELLED -> Icons.Default.PhoneDisabled
    HistoryKind.MISSED, HistoryKind.MISSED_MEETING -> Icons.AutoMirrored.Filled.CallMissed
    HistoryKind.REJECTED, HistoryKind.MISSED_OUT -> Icons.Default.Close
    HistoryKind.MISSED_CANCELLED -> Icons.Default.EventBusy
    HistoryKind.REFUSED_MEETING -> Icons.Default.EventBusy
}

private fun stamp(at: Long): Pair<String, String?> {
    // A zero or negative timestamp counts as unknown. It shows a dash and no day line, and that is
    // the only case where days is null.
    if (at <= 0) return "—" to null
    val now = System.currentTimeMillis()
    val clock = java.text.SimpleDateFormat("HH:mm", Locale.FRANCE).format(java.util.Date(at))
    // Days are counted on UTC day boundaries (epoch millis / 86 400 000), not on the local
    // calendar. For example, at = 86 399 000 and now = 86 401 000 are only 2 s apart but give 1,
    // so the row reads "Hier".
    val day = (now / 86_400_000L) - (at / 86_400_000L)
    val days = when (day) { 0L -> "Aujourd'hui"; 1L -> "Hier"; else -> "il y a ${day}j" }
    return clock to days
}

/** Système d'une ligne d'historique, détecté localement (créateur de la
 *  réunion pour une réunion). Sans réunion (appel ami/sans encapsuleur) → système
 *  rattaché au contact (avec repli sur le système par défaut). */
private fun historySystem(ev: HistoryEvent): HistorySystem {
    val sys = NorritixSystems.systemFor(
        creatorUuid = ev.contactUuid,
        contactUuid = ev.norritixId,
    )
    return HistorySystem(sys.name, sys.colorHex)
}
