/*
 * Shared composables and colour helpers for the desktop screens. SurfaceInk measures contrast
 * against a fixed near-black ground, and the palette values, avatar glyphs, badges, capsules and
 * search caret take their ink or accent colour from it rather than hard-coding it. The widgets
 * keep no state of their own; SystemCapsulesRow alone reads a shared flow,
 * NorritixSystems.systems, and writes back through setDefault. Every tappable widget here uses
 * plainClickable, so none shows a ripple or focus ring.
 */
package pro.norritix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.norritix.shared.L
import pro.norritix.shared.NorritixSystems
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A click without ripple or focus indication. */
fun Modifier.plainClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, enabled = enabled, onClick = onClick)

/** One row of the friends screen: a friend, a group or a meeting room. */
sealed class Entry {
    // Meeting wraps the same GroupItem type as Group, so a when over Entry has to tell the two
    // apart by their class, not by their field.
    data class Friend(val friend: FriendItem) : Entry()
    data class Group(val group: GroupItem) : Entry()
    data class Meeting(val group: GroupItem) : Entry()
}

/** Ink and fill choices that stay readable on the dark ground. */
object SurfaceInk {
    /**
     * Opaque colour used as the ground by onTint and caret, and as the default ground of accent;
     * translucent fills are judged as if painted over it.
     */
    private val ground = Color(0.07f, 0.07f, 0.07f)

    /** WCAG contrast ratio of two opaque colours (1..21). */
    fun contrast(a: Color, b: Color): Float {
        // luminance() is relative luminance in 0..1, and the 0.05 offsets keep the ratio finite.
        // For example, white (1.0) against black (0.0) gives 1.05 / 0.05 = 21, and any colour
        // against itself gives 1.
        val la = a.luminance(); val lb = b.luminance()
        return (maxOf(la, lb) + 0.05f) / (minOf(la, lb) + 0.05f)
    }

    /** [fg] at [alpha] painted over the opaque [bg]. */
    fun composite(fg: Color, alpha: Float, bg: Color): Color = Color(
        fg.red * alpha + bg.red * (1 - alpha), fg.green * alpha + bg.green * (1 - alpha), fg.blue * alpha + bg.blue * (1 - alpha),
    )

    /** White or black, whichever reads better on [fill] at [alpha] over the dark ground. */
    fun onTint(fill: Color, alpha: Float = 1f): Color {
        // The caller's alpha is multiplied by the fill's own alpha before blending, so a fill of
        // alpha 0.6 asked for at alpha 1 is judged as 60% fill over the ground.
        val c = composite(fill, alpha * fill.alpha, ground)
        // A tie in contrast picks white.
        return if (contrast(Color.White, c) >= contrast(Color.Black, c)) Color.White else Color.Black
    }

    /** [base] when it stands out on [ground], else its lighter shade [light]. */
    fun accent(base: Color, light: Color, ground: Color = this.ground): Color =
        if (contrast(base, ground) >= 3f || contrast(light, ground) < contrast(base, ground)) base else light

    /** Fill of a chosen button: [base], or [light] when base melts into [ground]. */
    fun buttonFill(base: Color, light: Color, ground: Color): Color =
        if (contrast(base, ground) >= 1.5f) base else light

    /** Text caret colour: the accent when it is visible on the dark ground, else white. */
    fun caret(accent: Color): Color = if (contrast(accent, ground) >= 3f) accent else Color.White
}

/**
 * These are getters, so each read computes the colour again; PalettePane is white at 8% alpha, a
 * faint lift over the dark ground.
 */
val PalettePane: Color get() = Color.White.copy(alpha = 0.08f)
/**
 * Orange is kept when its contrast on the ground is at least 3, or when yellow would contrast even
 * less; otherwise yellow is used.
 */
val PaletteAccent: Color get() = SurfaceInk.accent(Brand.orange, Brand.yellow)
val PaletteRed: Color get() = Brand.dangerRed

/** Confirmation dialog: "[prefix] **[name]**" (or [title]), a message, and Cancel / confirm buttons. */
@Composable
fun BrandConfirmDialog(
    prefix: String,
    name: String,
    message: String = "",
    confirmLabel: String,
    confirmColor: Color,
    confirmInk: Color = Color.White,
    title: AnnotatedString? = null,
    neutralLabel: AnnotatedString? = null,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // A non-null title replaces prefix and name entirely. Otherwise the separating space is added
    // only when both parts are non-empty, and the name is drawn bold in yellow.
    val head = title ?: buildAnnotatedString {
        append(prefix)
        if (prefix.isNotEmpty() && name.isNotEmpty()) append(" ")
        withStyle(SpanStyle(fontWeight = FontWeight.Bold, color = Brand.yellow)) { append(name) }
    }
    // The title slot is dropped when head is empty, for example with an empty prefix, an empty
    // name and no title. The text slot is dropped when there is neither a message nor a
    // neutralLabel.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Brand.surfacePanel,
        title = if (head.isNotEmpty()) ({ Text(head, color = Color.White, fontSize = 17.sp) }) else null,
        text = if (message.isEmpty() && neutralLabel == null) null else ({
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (message.isNotEmpty()) Text(message, color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                neutralLabel?.let { Text(it, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 14.sp) }
            }
        }),
        dismissButton = { TextButton(onClick = onDismiss) { Text(L("Cancel"), color = Color.White.copy(alpha = 0.8f)) } },
        confirmButton = {
            Box(
                Modifier.clip(RoundedCornerShape(10.dp)).background(confirmColor).plainClickable(onClick = onConfirm)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) { Text(confirmLabel, color = confirmInk, fontWeight = FontWeight.SemiBold) }
        },
    )
}

/** Round avatar: the base64 photo, else a person (or group) glyph on [tint]; a green dot when online. */
@Composable
fun AvatarThumb(
    size: Int,
    group: Boolean = false,
    online: Boolean = false,
    b64: String? = null,
    tint: Color = Brand.surfaceOverlay,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // A null image makes the avatar fall back to the person or group glyph below.
    val img = rememberBase64Image(b64)
    // The outer box is clickable only when onClick is given. It is not clipped, so the online dot
    // can sit on the circle's edge.
    Box(modifier.size(size.dp).let { if (onClick != null) it.plainClickable(onClick = onClick) else it }) {
        Box(Modifier.size(size.dp).clip(CircleShape).background(tint), contentAlignment = Alignment.Center) {
            // The photo is cropped to fill the whole circle. The glyph takes 60% of the size, and
            // its ink comes from onTint so it stays readable on any tint.
            if (img != null) Image(img, null, Modifier.size(size.dp), contentScale = ContentScale.Crop)
            else Icon(if (group) Icons.Filled.Groups else Icons.Filled.Person, null, Modifier.size((size * 0.6f).dp), tint = SurfaceInk.onTint(tint))
        }
        // The dot is a quarter of the avatar size but never under 8 dp: size 40 gives 10 dp, while
        // size 24 would give 6 and is raised to 8.
        if (online) Box(
            Modifier.align(Alignment.BottomEnd).size((size / 4).coerceAtLeast(8).dp).clip(CircleShape)
                .background(Brand.onlineGreen).border(2.dp, Color.Black, CircleShape),
        )
    }
}

/** Small pill with a system's name in its colour. */
@Composable
fun SystemBadge(name: String, color: Color, modifier: Modifier = Modifier, selected: Boolean = false, opacity: Float = 1f) {
    // The text ink is computed with the same opacity, so it suits the faded fill as it actually
    // appears over the ground.
    val fill = color.copy(alpha = opacity)
    Box(
        modifier.clip(RoundedCornerShape(50)).background(fill)
            .let { if (selected) it.border(2.dp, Color.White, RoundedCornerShape(50)) else it }
            .padding(horizontal = 8.dp, vertical = 2.dp),
    ) { Text(name, color = SurfaceInk.onTint(color, opacity), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
}

/** A disc with a meeting's month, day and time; greyed when past, ringed when highlighted. */
@Composable
fun MeetingDateDisc(
    startDate: Long,
    size: Int,
    isPast: Boolean,
    highlighted: Boolean = false,
    modifier: Modifier = Modifier,
    textColor: Color = Color.White,
    dashed: Boolean = false,
    onDateTapped: (() -> Unit)? = null,
) {
    // startDate is taken in epoch seconds and shown in the machine's default time zone.
    val at = Instant.ofEpochSecond(startDate).atZone(ZoneId.systemDefault())
    // Light text (luminance above 0.5) gets an orange disc and dark text a white one; a past
    // meeting fades the disc to 55% alpha.
    val fill = (if (textColor.luminance() > 0.5f) Brand.orange else Color.White).copy(alpha = if (isPast) 0.55f else 1f)
    val ring = if (highlighted) Brand.yellow else Color.Transparent
    Column(
        modifier.size(size.dp).clip(CircleShape).background(fill)
            .drawBehind {
                // The dashed outline is stroked on the disc's own edge, so the clip keeps only its
                // inner half. The highlight ring is centred 2 dp inside the edge, so its 4 dp
                // stroke just fills the space up to the rim.
                if (dashed) drawCircle(textColor, style = Stroke(2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))))
                if (highlighted) drawCircle(ring, radius = this.size.minDimension / 2 - 2.dp.toPx(), center = Offset(this.size.width / 2, this.size.height / 2), style = Stroke(4.dp.toPx()))
            }
            .let { if (onDateTapped != null) it.plainClickable(onClick = onDateTapped) else it },
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        // Text sizes scale with the disc: at size 60 the month is 10.8 sp, the day 20.4 sp and the
        // time 7.8 sp. The time line appears only from size 60 upward.
        Text(at.format(DateTimeFormatter.ofPattern("MMM")).uppercase(), color = textColor, fontSize = (size * 0.18f).sp, lineHeight = (size * 0.2f).sp)
        Text(at.dayOfMonth.toString(), color = textColor, fontSize = (size * 0.34f).sp, fontWeight = FontWeight.Bold, lineHeight = (size * 0.36f).sp)
        if (size >= 60) Text(at.format(DateTimeFormatter.ofPattern("HH:mm")), color = textColor, fontSize = (size * 0.13f).sp)
    }
}

/** Rounded button with an icon and a label. */
@Composable
fun Capsule(label: String, fill: Color, icon: ImageVector, onClick: () -> Unit) {
    // The ink is chosen against the fill as it is painted over the dark ground.
    val ink = SurfaceInk.onTint(fill, fill.alpha)
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(fill).plainClickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = ink)
        // Fixed 6 dp gap between the 16 dp icon and the label.
        Spacer(Modifier.width(6.dp))
        Text(label, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** One-line search box with a magnifier and a placeholder. */
@Composable
fun SearchField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    // Fixed 42 dp height, with a translucent white fill matching PalettePane.
    Row(
        modifier.height(42.dp).clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.08f)).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = Color.White.copy(alpha = 0.5f))
        Spacer(Modifier.width(8.dp))
        BasicTextField(
            value, onValueChange, Modifier.fillMaxWidth(), singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
            cursorBrush = SolidColor(SurfaceInk.caret(Brand.orange)),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is shown only while the value is empty. It sits under the
                    // real field in the same box, so the caret and typing start at the same spot.
                    if (value.isEmpty()) Text(placeholder, color = Color.White.copy(alpha = 0.4f), fontSize = 15.sp, maxLines = 1)
                    inner()
                }
            },
        )
    }
}

/** The active systems as capsules; tapping one makes it the default system. */
@Composable
fun SystemCapsulesRow(modifier: Modifier = Modifier) {
    // collectAsState makes the row recompose each time the systems flow emits a new list.
    val systems by NorritixSystems.systems.collectAsState()
    Row(modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Inactive systems are left out. The default system is drawn at full opacity with a white
        // border, and the others at 60%.
        systems.filter { it.isActive() }.forEach { s ->
            val color = SystemPalette.forHex(s.colorHex).base
            // A tap only calls setDefault; the border and opacity follow s.isDefault in the
            // collected list, so they move when the flow emits the changed list.
            SystemBadge(s.name, color, Modifier.plainClickable { NorritixSystems.setDefault(s.id) }, selected = s.isDefault, opacity = if (s.isDefault) 1f else 0.6f)
        }
    }
}
