package pro.norritix.desktop

/** Default per-item selector of `items`: always yields null. */
object HistoryItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null means no content type is supplied for any item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
