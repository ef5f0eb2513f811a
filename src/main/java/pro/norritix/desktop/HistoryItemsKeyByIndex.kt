/*
 * Turns a per-item key selector into a lookup by index.
 */
package pro.norritix.desktop

class HistoryItemsKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
