package pro.norritix.shared

/** Localized sentences about a meeting. */
object MeetingText {
    fun cancelled(name: String): String = L("{0} was cancelled", name)
    fun cancelConfirm(name: String): String = L("Cancel the meeting {0}?", name)
}
