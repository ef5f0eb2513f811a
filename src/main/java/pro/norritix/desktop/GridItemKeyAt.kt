/*
 * Turns a per-entry key function into the index-based form that lazy grids call.
 */
package pro.norritix.desktop

class GridItemKeyAt(
    private val key: (GridActionEntry) -> Any,
    private val items: List<GridActionEntry>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
