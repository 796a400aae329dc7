/*
 * Adapts a per-item grid span lambda into the index-based form that lazy grids call.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

@Suppress("UNCHECKED_CAST")
private class ItemSpanFunction(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The scope passes through unchanged, and an index outside items throws.
        return span(scope, items[index])
    }
}
