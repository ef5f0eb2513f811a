/*
 * Builds the desktop dialog that sends a location once or starts a timed live share, along with
 * the map drawing it uses. LocationShareDialog polls DesktopLocation until a fix arrives and
 * centres MapPreview on that fix. It draws the pin at pinShift of the optional tapped pin relative
 * to the fix, and shares the fix, pin and live-mode states with LocationPinTapHandler. Send either
 * posts the pin (or the fix) through ChatManager.sendLocation or starts a live share from the fix.
 * The ChatManager.liveShare flow drives the stop row and greys out the duration chips. MapPreview
 * and pinShift both work in lonToX/latToY space at MAP_ZOOM, scaled by screen density, so the pin
 * lines up with the tiles.
 */
package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.floor
import pro.norritix.shared.ChatManager
import pro.norritix.shared.L

/**
 * Shared by MapPreview and pinShift; if they used different zooms, the pin would drift off the
 * point it marks on the drawn tiles.
 */
const val MAP_ZOOM = 16

/**
 * Dialog for sending the current location once, or sharing it live for a chosen duration.
 */
@Composable
fun LocationShareDialog(d: Dialog.SendLocation, onClose: () -> Unit) {
    var message by remember { mutableStateOf(d.initialText) }
    val liveState = remember { mutableStateOf(false) }
    var liveSelected by liveState
    // Duration is in seconds, and the default matches the "1 Hour" entry in durations, so that
    // chip shows as chosen once live mode is picked.
    var duration by remember { mutableStateOf(3_600L) }
    val fixState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var fix by fixState
    val pinState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var pin by pinState
    // A tap moves the pin there, but only for a one-off send (the handler checks both on each tap).
    val pinTap = remember { LocationPinTapHandler(fixState, liveState, pinState) }
    var status by remember { mutableStateOf("") }

    // A non-null share means a live share is already running; that locks the duration chips and,
    // in live mode, disables Send.
    val liveShare by ChatManager.liveShare.collectAsState()
    val running = liveShare != null

    // Each entry is a localized label paired with seconds, for example 900L for 15 minutes.
    val durations = listOf(L("15 Minutes") to 900L, L("1 Hour") to 3_600L, L("2 Hours") to 7_200L)

    // Dropping the pin only means something for a one-off send; a live share always starts at the
    // user's own position, so a stale pin left over from before they switched over has to go.
    LaunchedEffect(liveSelected) {
        if (liveSelected) pin = null
    }

    // Keep asking for a fix until one arrives; stop for good when access is denied or unavailable.
    LaunchedEffect(Unit) {
        // Found assigns fix, which ends the loop on the next check. NoFix waits 2.5 s and asks
        // again. The effect is keyed on Unit, so it starts once and is cancelled when the dialog
        // leaves composition.
        while (fix == null) {
            when (val r = DesktopLocation.current()) {
                is DesktopLocation.Result.Found -> fix = r.latitude to r.longitude
                DesktopLocation.Result.Denied -> {
                    status = "denied"
                    return@LaunchedEffect
                }
                DesktopLocation.Result.Unavailable -> {
                    status = "unavailable"
                    return@LaunchedEffect
                }
                DesktopLocation.Result.NoFix -> delay(2_500)
            }
        }
    }

    val ground = Brand.surfaceOverlay
    val chosenFill = SurfaceInk.buttonFill(Brand.orange, Brand.yellow, ground)
    val chosenInk = SurfaceInk.onTint(chosenFill)
    val accent = SurfaceInk.accent(Brand.orange, Brand.yellow, ground)

    ModalPanel(L("Send Location"), 560, true, onClose) {
        val f = fix
        // The shown coordinate is the dropped pin if there is one, otherwise the fix. The map
        // itself always stays centred on the fix.
        val spot = pin ?: f

        // The handler is keyed on Unit and installed once; it still sees fresh values because it
        // holds the State objects rather than copies.
        Box(
            Modifier.fillMaxWidth().weight(1f).heightIn(min = 200.dp)
                .clip(RoundedCornerShape(14.dp)).background(Color(0xFF2C2C34))
                .pointerInput(Unit, pinTap),
            contentAlignment = Alignment.Center,
        ) {
            // Before the first fix there are no tiles, only the grid fallback drawn below.
            if (f != null) MapPreview(f.first, f.second, Modifier.fillMaxSize())

            // The lambda is rebuilt only when the fix or the spot changes. Density and size are
            // read from the DrawScope at draw time.
            val draw: DrawScope.() -> Unit = remember(f, spot) {
                {
                    if (f == null) {
                        val grid = Color.White.copy(alpha = 0.05f)
                        val step = 44.dp.toPx()
                        var x = step
                        while (x < size.width) {
                            drawLine(grid, Offset(x, 0f), Offset(x, size.height))
                            x += step
                        }
                        var y = step
                        while (y < size.height) {
                            drawLine(grid, Offset(0f, y), Offset(size.width, y))
                            y += step
                        }
                    }
                    // The three rings follow the pin, not the map centre. With no fix, pinShift
                    // returns zero, so they sit in the middle of the box.
                    val c = Offset(size.width / 2, size.height / 2) + pinShift(f, spot, density)
                    for (r in listOf(60f, 110f, 160f)) {
                        drawCircle(Brand.orange.copy(alpha = 0.25f), radius = r, center = c, style = Stroke(width = 2f))
                    }
                }
            }
            Canvas(Modifier.fillMaxSize(), onDraw = draw)

            Box(
                Modifier.offset {
                    // Evaluated during placement, it moves the centred 44 dp pin by the same shift
                    // the rings use, truncated to whole pixels.
                    val o = pinShift(f, spot, density)
                    IntOffset(o.x.toInt(), o.y.toInt())
                }.size(44.dp).clip(CircleShape).background(Brand.orange)
                    .border(3.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Person, null, Modifier.size(24.dp), tint = Color.White)
            }

            Column(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val pill = Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 10.dp, vertical = 3.dp)
                // Denied and unavailable take priority, so a failure message shows even when a pin
                // exists.
                when {
                    status == "denied" -> Text(
                        L("Allow location access in Settings to share your location."),
                        pill, color = Color.White, fontSize = 13.sp, textAlign = TextAlign.Center,
                    )
                    status == "unavailable" -> Text(L("Location is not available on this computer."), pill, color = Color.White, fontSize = 13.sp)
                    spot == null -> Text(L("Getting your location…"), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
                    else -> {
                        // Locale.ROOT keeps a dot as the decimal separator whatever the system
                        // locale; five decimals are shown.
                        Text(String.format(Locale.ROOT, "%.5f, %.5f", spot.first, spot.second), pill, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                        // Pin hints appear only for a one-off send, matching the rule that live
                        // shares ignore the pin.
                        if (!liveSelected) {
                            Spacer(Modifier.height(4.dp))
                            if (pin == null) {
                                Text(L("Click the map to move the pin"), pill, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                            } else {
                                Text(
                                    L("Back to my location"),
                                    pill.plainClickable { pin = null },
                                    color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        Column(
            Modifier.fillMaxWidth().background(ground, RoundedCornerShape(14.dp)).padding(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Tapping this row leaves live mode; the chosen fill and check mark show which mode is
            // active.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(if (liveSelected) Color.White.copy(alpha = 0.08f) else chosenFill)
                    .plainClickable { liveSelected = false }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.LocationOn, null, Modifier.size(20.dp), tint = if (liveSelected) accent else chosenInk)
                Spacer(Modifier.width(10.dp))
                Text(
                    L("Send current location"), Modifier.weight(1f),
                    color = if (liveSelected) Color.White else chosenInk,
                    fontSize = 16.sp,
                    fontWeight = if (liveSelected) FontWeight.Normal else FontWeight.Bold,
                )
                if (!liveSelected) {
                    Icon(Icons.Filled.Check, null, Modifier.size(18.dp), tint = chosenInk)
                }
            }

            Spacer(Modifier.height(12.dp))

            Text(L("Share live location"), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((label, s) in durations) {
                    // A chip counts as chosen only in live mode and when its seconds equal the
                    // current duration. Picking a chip switches to live mode too.
                    val on = liveSelected && duration == s
                    Text(
                        label,
                        Modifier.weight(1f).clip(RoundedCornerShape(50))
                            .background(if (on) chosenFill else Color.White.copy(alpha = 0.10f))
                            .plainClickable(!running) { liveSelected = true; duration = s }
                            .padding(vertical = 10.dp),
                        color = when {
                            // Grey text signals that the chips are locked while a share runs;
                            // !running is also passed to plainClickable above.
                            running -> Color.White.copy(alpha = 0.30f)
                            on -> chosenInk
                            else -> Color.White
                        },
                        fontSize = 14.sp,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // This row appears only while a live share runs, and tapping it stops the share
            // through ChatManager.
            liveShare?.let { share ->
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .border(1.dp, accent, RoundedCornerShape(12.dp))
                        .plainClickable { ChatManager.stopLiveLocation() }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.LocationOff, null, Modifier.size(20.dp), tint = accent)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(L("Stop live location"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        // share.until is multiplied by 1000 before going to Date, which takes
                        // epoch milliseconds, then formatted as a short local time.
                        val until = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date((share.until * 1000).toLong()))
                        Text(L("Sharing until {0}", until), color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        PanelField(message, { message = it }, L("Add a message"))

        Spacer(Modifier.height(8.dp))
        // An empty chat name falls back to a generic localized label.
        val target = if (d.name.isEmpty()) L("this chat") else d.name
        Text(L("To {0}", target), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)

        Spacer(Modifier.height(10.dp))

        // Requires a fix. In live mode it also requires that no share is running, so a second live
        // share can't be started over the first.
        PanelButton(L("Send"), enabled = fix != null && !(liveSelected && running)) {
            // The fix is read again at click time, and a null fix returns without closing or
            // sending.
            val current = fix ?: return@PanelButton
            val where = pin ?: current
            // The dialog closes before the send calls run, and onSent is reported after either
            // path.
            onClose()
            // ChatManager takes no chat key: both calls go to its open chat, the one d.key names.
            if (liveSelected) {
                // A live share starts from the real fix, never from a dropped pin, and the
                // duration is passed in seconds.
                ChatManager.startLiveLocation(current.first, current.second, message, duration)
                LiveLocation.start()
            } else {
                // A one-off send uses the dropped pin when present. For example, after a tap it
                // posts the tapped coordinates, not the fix.
                ChatManager.sendLocation(where.first, where.second, message)
            }
            d.onSent()
        }
    }
}

/** Screen-pixel offset of the pin from the centre of the map for an arbitrary coordinate pair. */
internal fun pinShift(centre: Pair<Double, Double>?, spot: Pair<Double, Double>?, density: Float): Offset {
    // Either coordinate missing gives no shift, which keeps the pin centred before the first fix.
    if (centre == null || spot == null) return Offset.Zero
    // The difference in lonToX/latToY units is scaled by density to get screen pixels. For
    // example, a difference of 10 units at density 2 becomes a 20 px offset.
    val left = lonToX(centre.second, MAP_ZOOM)
    val top = latToY(centre.first, MAP_ZOOM)
    return Offset(
        ((lonToX(spot.second, MAP_ZOOM) - left) * density).toFloat(),
        ((latToY(spot.first, MAP_ZOOM) - top) * density).toFloat(),
    )
}

/**
 * Map tiles around [lat]/[lon], drawn from the shared tile cache; missing tiles are requested
 * and appear once they have loaded.
 */
@Composable
fun MapPreview(lat: Double, lon: Double, modifier: Modifier) {
    // Rebuilt only when the centre changes. Density and size are read from the DrawScope on each
    // draw.
    val draw: DrawScope.() -> Unit = remember(lat, lon) {
        {
            val d = density
            // Size is divided by density to work in the same units as lonToX, so left and top are
            // where the view's top-left corner sits in that space.
            val left = lonToX(lon, MAP_ZOOM) - size.width / 2.0 / d
            val top = latToY(lat, MAP_ZOOM) - size.height / 2.0 / d
            // At zoom 16 there are 65536 tiles per axis.
            val n = 1 shl MAP_ZOOM
            val tilePx = TILE * d
            // This covers every tile index from the one holding the left edge to the one holding
            // the right edge, and likewise for rows.
            for (tx in floor(left / TILE).toInt()..floor((left + size.width / d) / TILE).toInt()) {
                for (ty in floor(top / TILE).toInt()..floor((top + size.height / d) / TILE).toInt()) {
                    // Rows outside the map have no tiles and are skipped, because only columns
                    // wrap.
                    if (ty !in 0 until n) continue
                    // Double modulo keeps negative columns in range; for example, tx = -1 becomes
                    // 65535.
                    val wrappedX = ((tx % n) + n) % n
                    val bitmap = Tiles.images["$MAP_ZOOM/$wrappedX/$ty"]
                    // A missing tile is requested and its area is left unpainted for this draw.
                    if (bitmap == null) {
                        Tiles.request(MAP_ZOOM, wrappedX, ty)
                        continue
                    }
                    // The offset uses the unwrapped tx, so a tile wrapped in from the far side
                    // still lands next to its neighbours on screen.
                    val ox = ((tx * TILE - left) * d).toInt()
                    val oy = ((ty * TILE - top) * d).toInt()
                    drawImage(
                        bitmap,
                        dstOffset = IntOffset(ox, oy),
                        dstSize = IntSize(tilePx.toInt() + 1, tilePx.toInt() + 1),
                        colorFilter = darkTiles,
                    )
                }
            }
        }
    }
    Canvas(modifier, onDraw = draw)
}
