package pro.norritix.shared

/** When a meeting is on. Times in epoch seconds. */
object MeetingRules {
    enum class Phase { UPCOMING, OPEN, PAST, CANCELLED }
    /** Default meeting length in minutes. */
    const val TERM: Int = 60

    /** Phase at now of a meeting from [start] to [end] (epoch seconds; no end = start + TERM). */
    fun phase(start: Long, end: Long?): Phase = phase(start, end, System.currentTimeMillis() / 1000)

    /** Phase at [now] (epoch seconds): UPCOMING before the start, OPEN until the end, PAST from the end. CANCELLED is never returned here. */
    fun phase(start: Long, end: Long?, now: Long): Phase = when {
        now < start -> Phase.UPCOMING
        now < endOf(start, end) -> Phase.OPEN
        else -> Phase.PAST
    }

    fun durationMinutes(start: Long, end: Long?): Int = ((endOf(start, end) - start) / 60).toInt()

    /** The end, or start + TERM when there is none (or it is not after the start). */
    fun endOf(start: Long, end: Long?): Long = end?.takeIf { it > start } ?: (start + TERM * 60L)
}
