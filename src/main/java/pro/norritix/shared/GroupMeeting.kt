package pro.norritix.shared

/** A group with a meeting time is a meeting. */
val SouverainsApi.GroupProfile.isMeeting: Boolean get() = meetingStart != null

/** CANCELLED when the meeting was cancelled, else its phase now (OPEN for a plain group). */
fun SouverainsApi.GroupProfile.meetingPhase(): MeetingRules.Phase {
    val start = meetingStart ?: return MeetingRules.Phase.OPEN
    return if (!meetingActive) MeetingRules.Phase.CANCELLED else MeetingRules.phase(start, meetingEnd)
}

/** [meetingPhase] of [g], for the callers that pass the group. */
@JvmName("meetingPhaseOf")
fun meetingPhase(g: SouverainsApi.GroupProfile): MeetingRules.Phase = g.meetingPhase()

/** The meeting is on right now. */
fun SouverainsApi.GroupProfile.meetingIsRunning(): Boolean = isMeeting && meetingPhase() == MeetingRules.Phase.OPEN
