/*
 * Adapts a per-item content-type selector to an index lookup on items.
 */
package pro.norritix.desktop

class HistoryItemsContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
