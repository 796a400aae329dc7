/*
 * Adapts an item-based span function to the scope-and-position form by fetching the item at
 * position from items.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAt(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, position: Int): GridItemSpan {
        // The position itself is not forwarded, so the span can depend only on the item.
        return span(scope, items[position])
    }
}
