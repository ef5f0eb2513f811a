/*
 * Turns a per-entry content-type function into the index-based form that lazy lists call.
 */
package pro.norritix.desktop

class ListItemContentTypeAt(
    private val contentType: (Entry) -> Any?,
    private val items: List<Entry>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
