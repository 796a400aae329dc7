/*
 * Like the item span lookup, but passes the index as well. span receives the scope, the index and
 * items[index], and an index outside items throws.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class IndexedGridSpan(
    val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
