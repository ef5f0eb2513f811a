/*
 * Turns a per-entry content-type function into the index-based form that lazy grids call.
 */
package pro.norritix.desktop

class GridItemContentTypeAt(
    private val contentType: (GridActionEntry) -> Any?,
    private val items: List<GridActionEntry>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
