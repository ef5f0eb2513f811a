package pro.norritix.desktop

/** Default per-item selector of `items`: always yields null. */
object HistoryItemsNullKey : (Any?) -> Nothing? {
    /**
     * Returning null means no key is supplied for any item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
