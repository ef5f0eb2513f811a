/*
 * Builds the Map page: chatPins scans every stored conversation for its latest message that
 * carries coordinates and ranks those pins, and MapScreen draws map tiles around a chosen centre
 * with a dot and label for each pin. MapScreen recomputes the pins off the main thread whenever
 * the live share or the stored-chat state changes, and asks once for the computer's own position.
 * The centre falls back from my own position, to my latest sent location, to the configured
 * default, to any pin. With none of these, only a notice is shown. Each pin is placed by its pixel
 * shift from that centre.
 */
package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.norritix.shared.ChatManager
import pro.norritix.shared.ChatStore
import pro.norritix.shared.FriendManager
import pro.norritix.shared.L
import pro.norritix.shared.LiveShare
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** A location found in a chat: the latest one per conversation. */
data class MapPin(val name: String, val lat: Double, val lon: Double, val mine: Boolean, val live: Boolean)

/**
 * Default map centre from the setting NORRITIX_MAP_CENTER (environment) or norritix.map.center
 * (system property), "lat,lon"; null when unset or unreadable.
 */
fun defaultMapCentre(): Pair<Double, Double>? =
    (System.getProperty("norritix.map.center") ?: System.getenv("NORRITIX_MAP_CENTER"))?.split(",")
        ?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 2 }?.let { it[0] to it[1] }

/** The latest location of each conversation on disk; a running live share of mine counts as live. */
fun chatPins(share: LiveShare?): List<MapPin> {
    // Now in seconds with a fraction, because liveUntil is compared in seconds; for example,
    // 12_345 ms becomes 12.345.
    val now = System.currentTimeMillis() / 1000.0
    // A conversation with no message holding both coordinates is dropped by mapNotNull; lastOrNull
    // takes the last such message in the loaded list.
    return ChatStore.keys().mapNotNull { key ->
        val m = ChatStore.load(key).lastOrNull { it.latitude != null && it.longitude != null } ?: return@mapNotNull null
        // My own pin is live only while the running share points at this very message. Someone
        // else's is live while its liveUntil is still ahead and the sender has not ended it; a
        // null liveUntil counts as 0.0, so that pin is never live.
        val live = if (m.mine) share?.msgId == m.id else (m.liveUntil ?: 0.0) > now && !m.locationEnded
        // The name falls back in this order: "You" for mine, the sender name, the friend's name,
        // the name of a group with this key, and finally the raw key.
        val name = if (m.mine) L("You") else m.senderName ?: FriendManager.nameOf(key)
            ?: UiState.groups.firstOrNull { it.key == key }?.name ?: key
        // The message time rides along only for sorting (live pins first, then newest at first)
        // and is dropped afterwards.
        MapPin(name, m.latitude!!, m.longitude!!, m.mine, live) to m.at
    }.sortedWith(compareByDescending<Pair<MapPin, Long>> { it.first.live }.thenByDescending { it.second }).map { it.first }
}

/** The Map page: tiles around my position (or my last sent one, or the default centre) with chat pins. */
@Composable
fun MapScreen() {
    val share by ChatManager.liveShare.collectAsState()
    var own by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var pins by remember { mutableStateOf(emptyList<MapPin>()) }
    val stored by ChatManager.stored.collectAsState()
    // Reruns when the share starts or stops or stored changes. The disk scan runs on the IO
    // dispatcher, and the old list stays on screen until the new one is assigned.
    LaunchedEffect(share, stored) { pins = withContext(Dispatchers.IO) { chatPins(share) } }
    // Runs once when the screen enters composition; any result other than Found leaves own null,
    // so the fallbacks below decide the centre.
    LaunchedEffect(Unit) {
        (DesktopLocation.current() as? DesktopLocation.Result.Found)?.let { own = it.latitude to it.longitude }
    }
    // Example: with no own fix and pins [Anna (live), You], my pin's coordinates win. With no pin
    // of mine and no default setting, the first pin in the live-first order is used.
    val centre = own ?: pins.firstOrNull { it.mine }?.let { it.lat to it.lon } ?: defaultMapCentre()
        ?: pins.firstOrNull()?.let { it.lat to it.lon }

    Box(Modifier.fillMaxSize().clipToBounds().background(Color(0xFF2C2C34)), contentAlignment = Alignment.Center) {
        val pill = Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = 10.dp, vertical = 3.dp)
        // With no centre at all, only the notice is drawn, and the return skips the map, the pins
        // and the bottom pills.
        if (centre == null) {
            Text(L("Location is not available on this computer."), pill, color = Color.White, fontSize = 13.sp)
            return@Box
        }
        MapPreview(centre.first, centre.second, Modifier.fillMaxSize().clipToBounds())
        // My own position, then the chats' latest locations.
        val marks = listOfNotNull(own?.let { MapPin(L("You"), it.first, it.second, true, false) }) + pins
        // My own position is drawn as an extra non-live pin of mine, in addition to any pin of
        // mine taken from the chats.
        for (p in marks) {
            Column(
                Modifier.offset {
                    // The pin's shift from the centre is computed by pinShift for the current
                    // density and truncated to whole pixels; the offset lambda runs at placement
                    // time.
                    val o = pinShift(centre, p.lat to p.lon, density)
                    IntOffset(o.x.toInt(), o.y.toInt())
                }.layout { m, c ->
                    // Centred by its size, the column is moved down so that the dot's centre sits on the point.
                    val pin = m.measure(c)
                    // 9.dp is half of the 18.dp dot. Placing the column at height/2 − 9dp puts the
                    // dot's middle, not the column's middle, on the point; for example, a 40 px
                    // column with 9 px per 9.dp is placed 11 px lower.
                    layout(pin.width, pin.height) { pin.place(0, pin.height / 2 - 9.dp.roundToPx()) }
                },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Live takes precedence over mine, so my own live share is drawn green rather than
                // orange.
                val fill = when { p.live -> Brand.onlineGreen; p.mine -> Brand.orange; else -> Color.White }
                Box(Modifier.size(18.dp).clip(CircleShape).background(fill).border(3.dp, Color.Black.copy(0.5f), CircleShape))
                Text(p.name, pill, color = Color.White, fontSize = 12.sp)
            }
        }
        Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Shown only when Tiles has no URL template.
            if (Tiles.urlTemplate == null) Text(L("No map tile server is set"), pill, color = Color.White.copy(0.6f), fontSize = 12.sp)
            share?.let { s ->
                val until = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date((s.until * 1000).toLong()))
                // The whole pill is clickable and ends the live share.
                Text(L("Sharing until {0}", until) + " · " + L("Stop live location"),
                    pill.plainClickable { ChatManager.stopLiveLocation() }, color = Color.White, fontSize = 13.sp)
            }
            // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is; five
            // decimals are shown.
            Text(String.format(Locale.ROOT, "%.5f, %.5f", centre.first, centre.second), pill, color = Color.White.copy(0.8f), fontSize = 13.sp)
        }
    }
}
