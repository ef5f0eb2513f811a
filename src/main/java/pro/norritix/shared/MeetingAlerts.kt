package pro.norritix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** How long before a meeting an alert rings (null = no alert). */
enum class MeetingAlertOption(val minutes: Int?) {
    NONE(null), AT_START(0), MIN_5(5), MIN_10(10), MIN_15(15), MIN_30(30), HOUR_1(60), DAY_1(1440);

    val label: String
        get() = when (this) {
            NONE -> L("No alert")
            AT_START -> L("At start")
            HOUR_1 -> L("1 hour before")
            DAY_1 -> L("1 day before")
            else -> L("{0} minutes before", minutes)
        }

    companion object {
        fun of(minutes: Int?): MeetingAlertOption = entries.firstOrNull { it.minutes == minutes } ?: NONE
    }
}

/** Up to two alerts of a meeting, in minutes before its start (null = none). */
data class MeetingAlertSet(val first: Int?, val second: Int?) {
    fun isNotEmpty(): Boolean = first != null || second != null
}

/** The desktop's hooks: [fire] shows and rings an alert, [silence] stops the ringing. */
object MeetingAlertNotifier {
    @Volatile var fire: ((title: String, detail: String) -> Unit)? = null
    @Volatile var silence: (() -> Unit)? = null
}

/** An alert [minutes] before the meeting [key] starting at [start] (epoch s): at [atMs]. */
internal data class DueAlert(val key: String, val name: String, val minutes: Int, val start: Long, val atMs: Long)

/**
 * Meeting alerts per group conversation key, persisted in meeting_alerts.json with the last set chosen.
 * [start] runs a scheduler that fires each alert of the upcoming meetings once.
 */
object MeetingAlerts {
    private const val TICK_MS = 10_000L
    /** An alert up to this late still fires (the groups load after the app starts). */
    private const val LATE_MS = 60_000L
    /** Ringing stops by itself after this long. */
    private const val RING_MS = 60_000L
    private val file = JsonFile("meeting_alerts.json")
    private val state by lazy { MutableStateFlow(read().first) }
    private var last: MeetingAlertSet? = null
    private val fired = HashSet<String>()
    private var ringing = emptyMap<String, Long>()
    private var job: Job? = null

    val alerts: StateFlow<Map<String, MeetingAlertSet>> get() = state
    val lastUsed: MeetingAlertSet get() = last ?: read().second.also { last = it }

    fun hasAlerts(key: String): Boolean = key in state.value
    fun alertsFor(key: String): MeetingAlertSet = state.value[key] ?: lastUsed

    /** Stores the alerts of [key]; they become the last used set. */
    @Synchronized
    fun setAlertsFor(key: String, set: MeetingAlertSet) {
        state.value = state.value + (key to set)
        last = set
        file.write(JSONObject().put("alerts", JSONObject(state.value.mapValues { json(it.value) })).put("lastUsed", json(set)))
    }

    fun set(key: String, set: MeetingAlertSet) = setAlertsFor(key, set)

    /** Starts the scheduler (once). */
    @Synchronized
    fun start() {
        if (job != null) return
        job = CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            while (true) {
                tick(System.currentTimeMillis())
                delay(TICK_MS)
            }
        }
    }

    /** The alerts of active meetings with stored alerts whose time falls in (fromMs, toMs]. */
    internal fun dueAlerts(groups: List<SouverainsApi.GroupProfile>, alerts: Map<String, MeetingAlertSet>, fromMs: Long, toMs: Long) =
        groups.filter { it.meetingActive }.flatMap { g ->
            val start = g.meetingStart ?: return@flatMap emptyList()
            val set = alerts[g.key] ?: return@flatMap emptyList()
            listOfNotNull(set.first, set.second).distinct().map { DueAlert(g.key, g.name, it, start, start * 1000 - it * 60_000L) }
                .filter { it.atMs > fromMs && it.atMs <= toMs }
        }

    private fun tick(now: Long) {
        val groups = GroupManager.groups.value
        for (a in dueAlerts(groups, state.value, now - LATE_MS, now)) {
            if (!fired.add("${a.key}|${a.minutes}|${a.start}")) continue
            ringing = ringing + (a.key to now + RING_MS)
            val detail = when (a.minutes) {
                MeetingAlertOption.AT_START.minutes -> L("Starts now")
                MeetingAlertOption.HOUR_1.minutes -> L("Starts in 1 hour")
                MeetingAlertOption.DAY_1.minutes -> L("Starts in 1 day")
                else -> L("Starts in {0} minutes", a.minutes)
            }
            MeetingAlertNotifier.fire?.invoke(a.name, detail)
        }
        if (ringing.isEmpty()) return
        // Ringing stops after RING_MS, or when its meeting is cancelled or gone.
        val live = groups.filter { it.meetingActive && it.meetingStart != null }.map { it.key }.toSet()
        ringing = ringing.filter { (key, until) -> now < until && key in live }
        if (ringing.isEmpty()) MeetingAlertNotifier.silence?.invoke()
    }

    private fun json(s: MeetingAlertSet) = JSONObject().put("first", s.first).put("second", s.second)
    private fun parse(o: JSONObject?) = o?.let {
        MeetingAlertSet((it.opt("first") as? Number)?.toInt(), (it.opt("second") as? Number)?.toInt())
    }

    private fun read(): Pair<Map<String, MeetingAlertSet>, MeetingAlertSet> {
        val o = file.readObject()
        val a = o.optJSONObject("alerts") ?: JSONObject()
        return a.keySet().mapNotNull { k -> parse(a.optJSONObject(k))?.let { k to it } }.toMap() to
            (parse(o.optJSONObject("lastUsed")) ?: MeetingAlertSet(MeetingAlertOption.MIN_15.minutes, null))
    }
}
