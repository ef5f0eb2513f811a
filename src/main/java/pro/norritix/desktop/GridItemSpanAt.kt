/*
 * Turns a per-entry span function into the index-based form that lazy grids call, passing the
 * grid's span scope through unchanged.
 */
package pro.norritix.desktop

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GridItemSpanAt(
    private val span: (LazyGridItemSpanScope, GridActionEntry) -> GridItemSpan,
    private val items: List<GridActionEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
