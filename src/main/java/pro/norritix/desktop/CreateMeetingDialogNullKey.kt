package pro.norritix.desktop

/**
 * Returns null for every input, so no item gets a key.
 */
object CreateMeetingDialogNullKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
