/*
 * Turns a key function over index and item into a key lookup that takes only the index.
 */
package pro.norritix.desktop

internal class ChatScreenItemKey(
    private val key: ((index: Int, item: Any) -> Any),
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
