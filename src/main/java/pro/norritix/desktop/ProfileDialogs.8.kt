package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pro.norritix.shared.L

/** Small muted/alerts indicator anchored to the box's bottom start; clickable only when [onUnmute] is given. */
@Composable
fun BoxScope.MutedMarker(
    ink: Color = Color.Black,
    dx: Dp = (-16).dp,
    dy: Dp = 11.dp,
    icon: androidx.compose.ui.graphics.vector.ImageVector = androidx.compose.material.icons.Icons.Outlined.NotificationsOff,
    iconSize: Dp = 16.dp,
    onUnmute: (() -> Unit)? = null,
) {
    // Any icon other than NotificationsOff is labelled "Meeting alerts", so a new icon passed here
    // also gets that description.
    val desc = if (icon == androidx.compose.material.icons.Icons.Outlined.NotificationsOff) L("Muted") else L("Meeting alerts")
    // The 30dp box is larger than the default 16dp icon and centres it. With the default offset it
    // sits 16dp left of and 11dp below the bottom-start corner. Without onUnmute no click modifier
    // is attached.
    Box(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .offset(x = dx, y = dy)
            .size(30.dp)
            .then(if (onUnmute != null) Modifier.plainClickable(onClick = onUnmute) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = desc, modifier = Modifier.size(iconSize), tint = ink)
    }
}

/** Header toggle button whose fill and icon tint follow [on]. */
@Composable
fun HeaderToggleButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    description: String,
    on: Boolean,
    width: Dp = 42.dp,
    height: Dp = 42.dp,
    corner: Dp = 12.dp,
    iconSize: Dp = 22.dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Size comes before background and click, so the rounded fill and the click area both span
    // exactly width × height.
    Box(
        modifier = modifier
            .size(width, height)
            .background(HeaderToggle.fill(on), RoundedCornerShape(corner))
            .plainClickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(iconSize), tint = HeaderToggle.ink(on))
    }
}
