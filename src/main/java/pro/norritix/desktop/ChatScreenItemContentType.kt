/*
 * Gives the lazy list a content type for each index, and every item yields null.
 */
package pro.norritix.desktop

internal class ChatScreenItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return when (items[index]) {
            else -> null
        }
    }
}
