/*
 * Turns an item span function into one keyed by grid index.
 */
package pro.norritix.desktop

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class WindowItemSpan(
    private val span: Function2<LazyGridItemSpanScope, Any?, Any?>,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The result is cast, so a value that is not a GridItemSpan throws ClassCastException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span.invoke(scope, items[index]) as GridItemSpan
}
