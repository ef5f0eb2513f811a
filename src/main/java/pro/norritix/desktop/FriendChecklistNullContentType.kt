package pro.norritix.desktop

/**
 * Returns null for every input, so no item gets a content type.
 */
object FriendChecklistNullContentType : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
