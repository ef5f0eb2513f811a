package pro.norritix.desktop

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
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

import pro.norritix.shared.HistoryKind
import pro.norritix.shared.L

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
