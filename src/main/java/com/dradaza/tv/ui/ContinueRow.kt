/*
 * Builds the Continue row. continueRowBody draws a heading over a horizontally scrolling lazy row
 * whose content comes from ContinueRowItemsLambda, while continueRowItems emits one card per title
 * and then an optional See all card. The caller owns listState and both focus requesters;
 * lastFocus is attached only to the See all card, so it has no target when hasMore is false.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dradaza.tv.data.Api

// The Continue row: its heading over a lazy row of resume cards (ContinueRowItemsLambda).
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun continueRowBody(
    items: List<Api.Title>,
    onFocus: (Api.Title) -> Unit,
    onMore: () -> Unit,
    heading: String,
    firstFocus: FocusRequester,
    lastFocus: FocusRequester,
    onOpen: (Api.Title) -> Unit,
    hasMore: Boolean,
    itemWidth: Dp,
    itemSpacing: Dp,
    listState: LazyListState,
    onRemove: (Api.Title) -> Unit,
    onScroll: (Api.Title) -> Unit,
    showEmpty: Boolean,
    onKey: (Api.Title) -> Unit,
) {
    // An empty list hides the whole row, heading included, unless showEmpty asks for it to be
    // drawn anyway.
    if (items.isEmpty() && !showEmpty) return
    Column {
        RowHeader(heading)
        // The 20dp start and end padding insets the first and last cards, and itemSpacing sets the
        // gap between cards.
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(itemSpacing),
            content = ContinueRowItemsLambda(items, onMore, hasMore, onFocus, firstFocus, onOpen, onRemove, onScroll,
                onKey, heading, lastFocus, itemWidth, itemSpacing, showEmpty),
        )
    }
}

// One resume card per title (ContinueRowItemContent), then a See all card while hasMore.
@Suppress("UNUSED_PARAMETER")
internal fun LazyListScope.continueRowItems(
    items: List<Api.Title>,
    onMore: () -> Unit,
    hasMore: Boolean,
    onFocus: (Api.Title) -> Unit,
    firstFocus: FocusRequester,
    onOpen: (Api.Title) -> Unit,
    onRemove: (Api.Title) -> Unit,
    onScroll: (Api.Title) -> Unit,
    onKey: (Api.Title) -> Unit,
    heading: String,
    lastFocus: FocusRequester,
    itemWidth: Dp,
    itemSpacing: Dp,
    showEmpty: Boolean,
) {
    // Each card's content is built from the shared list and invoked with this item scope and its
    // index i.
    items(items.size) { i -> ContinueRowItemContent(items, onFocus, LocalContext.current, firstFocus, onOpen, onRemove)(this, i) }
    // The See all card is 146dp tall, and its wrapping Box carries lastFocus.
    if (hasMore) item { Box(Modifier.focusRequester(lastFocus)) { SeeAllCard(onMore, itemWidth, 146.dp) } }
}
