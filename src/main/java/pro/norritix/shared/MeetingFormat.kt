package pro.norritix.shared

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle

/** Meeting dates in the system time zone and the app language. Times in epoch ms. */
object MeetingFormat {
    private fun at(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())

    /** Full weekday name, e.g. "Thursday". */
    fun weekday(epochMs: Long): String = at(epochMs).dayOfWeek
        .getDisplayName(TextStyle.FULL, AppLanguageStore.languageFlow.value.locale).replaceFirstChar { it.uppercase() }

    /** e.g. "12 March 2026, 14:00 – 15:00" (the end date is repeated when it is another day); no end = start + TERM. */
    fun dateTimeRange(startMs: Long, endMs: Long?): String {
        val date = DateTimeFormatter.ofPattern("d MMMM yyyy", AppLanguageStore.languageFlow.value.locale)
        val time = DateTimeFormatter.ofPattern("HH:mm")
        val s = at(startMs)
        val e = at(MeetingRules.endOf(startMs / 1000, endMs?.div(1000)) * 1000)
        val end = if (e.toLocalDate() == s.toLocalDate()) e.format(time) else "${e.format(date)}, ${e.format(time)}"
        return "${s.format(date)}, ${s.format(time)} – $end"
    }
}
