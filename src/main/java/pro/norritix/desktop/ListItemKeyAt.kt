/*
 * Turns a per-entry key function into the index-based form that lazy lists call.
 */
package pro.norritix.desktop

class ListItemKeyAt(
    private val key: (Entry) -> Any,
    private val items: List<Entry>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
