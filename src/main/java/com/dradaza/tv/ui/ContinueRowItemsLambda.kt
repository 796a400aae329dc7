/*
 * Wraps the Continue row's arguments in an object that can be called with a LazyListScope, so it
 * can stand in for a lazy list content lambda. Calling it passes every captured value unchanged to
 * continueRowItems on that scope. It keeps no state of its own, so each call adds the row items
 * again from the same captured values.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

// LazyListScope content of a title row.
class ContinueRowItemsLambda(
    private val items: List<Api.Title>,
    private val onMore: () -> Unit,
    private val hasMore: Boolean,
    private val onFocus: (Api.Title) -> Unit,
    private val firstFocus: androidx.compose.ui.focus.FocusRequester,
    private val onOpen: (Api.Title) -> Unit,
    private val onRemove: (Api.Title) -> Unit,
    private val onScroll: (Api.Title) -> Unit,
    private val onKey: (Api.Title) -> Unit,
    private val heading: String,
    private val lastFocus: androidx.compose.ui.focus.FocusRequester,
    private val itemWidth: androidx.compose.ui.unit.Dp,
    private val itemSpacing: androidx.compose.ui.unit.Dp,
    private val showEmpty: Boolean,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyListScope) {
        // Named arguments keep each value on the right parameter even though the constructor lists
        // them in a different order.
        scope.continueRowItems(
            items = items,
            onMore = onMore,
            hasMore = hasMore,
            onFocus = onFocus,
            firstFocus = firstFocus,
            onOpen = onOpen,
            onRemove = onRemove,
            onScroll = onScroll,
            onKey = onKey,
            heading = heading,
            lastFocus = lastFocus,
            itemWidth = itemWidth,
            itemSpacing = itemSpacing,
            showEmpty = showEmpty,
        )
    }
}
