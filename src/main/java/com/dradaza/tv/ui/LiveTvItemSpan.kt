/*
 * Turns a per-channel span function into the index-based form a lazy grid takes: it reads
 * items[index] and calls span with the given scope as receiver.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.dradaza.tv.data.Api

class LiveTvItemSpan(
    private val span: LazyGridItemSpanScope.(Api.Channel) -> GridItemSpan,
    private val items: List<Api.Channel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ) = span(scope, items[index])
}
