package com.dradaza.tv.ui

import androidx.compose.runtime.Composable
import com.dradaza.tv.data.Api

// Recomposes the row body with the captured arguments.
class ContinueRowLambda(
    private val items: List<Api.Title>,
    private val onFocus: (Api.Title) -> Unit,
    private val onMore: () -> Unit,
    private val heading: String,
    private val firstFocus: androidx.compose.ui.focus.FocusRequester,
    private val lastFocus: androidx.compose.ui.focus.FocusRequester,
    private val onOpen: (Api.Title) -> Unit,
    private val hasMore: Boolean,
    private val itemWidth: androidx.compose.ui.unit.Dp,
    private val itemSpacing: androidx.compose.ui.unit.Dp,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val onRemove: (Api.Title) -> Unit,
    private val onScroll: (Api.Title) -> Unit,
    private val showEmpty: Boolean,
    private val onKey: (Api.Title) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) {
    /**
     * Draws the row body again with the captured arguments; the changed values are not read.
     */
    @Composable
    operator fun invoke() {
        // listState is passed through as it is, so scroll position survives the redraw.
        continueRowBody(
            items = items,
            onFocus = onFocus,
            onMore = onMore,
            heading = heading,
            firstFocus = firstFocus,
            lastFocus = lastFocus,
            onOpen = onOpen,
            hasMore = hasMore,
            itemWidth = itemWidth,
            itemSpacing = itemSpacing,
            listState = listState,
            onRemove = onRemove,
            onScroll = onScroll,
            showEmpty = showEmpty,
            onKey = onKey,
        )
    }
}
