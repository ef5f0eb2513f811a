package pro.norritix.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import pro.norritix.shared.ContactMute
import pro.norritix.shared.L
import pro.norritix.shared.MeetingAlerts

// Bell icon that toggles the mute state of the contact identified by [key].
@Composable
fun MuteBell(key: String, mutedTint: Color) {
    // Collecting the flow makes the bell recompose when a mute changes anywhere.
    val muted by ContactMute.muted.collectAsState()
    val isMuted = key in muted
    Icon(
        if (isMuted) Icons.Outlined.NotificationsOff else Icons.Outlined.Notifications,
        if (isMuted) L("Unmute") else L("Mute"),
        modifier = Modifier.size(28.dp).plainClickable { ContactMute.setMuted(key, !isMuted) }, tint = if (isMuted) mutedTint else Color.Gray,
    )
}

/**
 * Alarm clock button for the meeting alerts of the contact identified by [key].
 * Tinted with [onTint] when at least one alert is set; otherwise drawn gray and
 * struck through.
 */
@Composable
fun MeetingAlarmButton(key: String, onTint: Color, onClick: () -> Unit) {
    val all by MeetingAlerts.alerts.collectAsState()
    // A missing key and an empty alert list both count as no alerts.
    val hasAny = all[key]?.isNotEmpty() == true
    Box(modifier = Modifier.size(26.dp).plainClickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.Alarm, L("Meeting alerts"), modifier = Modifier.size(26.dp), tint = if (hasAny) onTint else Color.Gray)
        if (!hasAny) {
            // White backer rectangle plus a diagonal slash across the clock.
            Canvas(Modifier.fillMaxSize()) {
                // For a square icon ang is 45°, so dx and dy are equal, about 4.95dp each.
                val ang = kotlin.math.atan2(size.height.toDouble(), size.width.toDouble())
                val dx = 7.dp.toPx() * kotlin.math.sin(ang).toFloat()
                val dy = 7.dp.toPx() * kotlin.math.cos(ang).toFloat()
                val cx = size.width / 2f; val cy = size.height / 2f
                val hw = size.width * 0.66f; val hh = size.height * 0.74f
                drawRect(Color.White, topLeft = Offset(cx - hw / 2f, cy - hh / 2f), size = Size(hw, hh))
                // Split the bar into segments around the dial.
                val pad = 4.dp.toPx()
                val cr = size.minDimension * 0.333f  // ~alarm-dial outer radius
                // Half-chord of the dial circle at vertical offset dy. The clamp keeps sqrt from
                // seeing a negative when dy exceeds cr. At 26dp, cr is about 8.66dp and seg about
                // 7.1dp.
                val seg = kotlin.math.sqrt((cr * cr - dy * dy).coerceAtLeast(0f))
                val (ocx, ocy) = cx to cy
                // dx cancels, so tBack reduces to seg, capped at cx + pad. tFront mirrors it to
                // 2·cx − seg, floored at cx − pad. At 26dp these come to about 7.1dp and 18.9dp.
                val tBack = (ocx - dx * ((ocx - seg) / dx)).coerceAtMost(ocx + pad)
                val tFront = (ocx + dx * ((ocx - seg) / dx)).coerceAtLeast(ocx - pad)
                val bp0 = Offset(cx - dx * 0.22f, cy + dy * 0.60f)
                val bp1 = Offset(cx + dx * 0.22f, cy - dy * 0.60f)
                // Both outer ends lie on the line through the center with slope dy/dx, taken at x
                // = tBack and x = tFront.
                drawLine(Color.Black, bp0, Offset(tBack, ocy - dy * (ocx - tBack) / dx), 2.5.dp.toPx(), StrokeCap.Round)
                drawLine(Color.Black, Offset(tFront, ocy + dy * (tFront - ocx) / dx), bp1, 2.5.dp.toPx(), StrokeCap.Round)
                drawLine(Color.Black, bp0, bp1, 2.5.dp.toPx(), StrokeCap.Round)
            }
        }
    }
}
