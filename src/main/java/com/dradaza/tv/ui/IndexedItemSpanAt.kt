/*
 * Adapts a span function of scope, index and item to the scope-and-index form by looking the item
 * up in items.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class IndexedItemSpanAt(
    private val span: Function3<LazyGridItemSpanScope, Int, Any?, GridItemSpan>,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The index is also passed on, so the span may depend on both position and item.
        return span(scope, index, items[index])
    }
}
