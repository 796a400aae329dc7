package com.dradaza.tv.ui

import androidx.compose.runtime.updateChangedFlags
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
) : (androidx.compose.runtime.Composer, Int) -> Unit {
    /**
     * Runs when Compose restarts the row's scope. The flags argument is not used; the captured
     * changed values drive the call.
     */
    override fun invoke(composer: androidx.compose.runtime.Composer, flags: Int) {
        // Bit 0 is set on changed so the row body runs again even when its arguments look
        // unchanged. listState is passed through as it is, so scroll position survives the
        // restart.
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
            composer = composer,
            changed = updateChangedFlags(changed or 1),
            changed1 = changed1,
            changed2 = changed2,
        )
    }
}
