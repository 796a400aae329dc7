/*
 * Renders one search-result grid cell: takes the title at the given index, which must lie within
 * items, and shows it as a PosterCard that opens its detail when clicked.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.dradaza.tv.data.Api

private class SearchScreenItemContent(
    private val items: List<Api.Title>,
    private val onOpenDetail: (Api.Title) -> Unit,
    private val gridFocusRequester: FocusRequester
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val title = items[index]
        // Remembered on both handler and title, so recomposition reuses one lambda until either
        // changes.
        val click = remember(onOpenDetail, title) { { onOpenDetail(title) } }
        PosterCard(
            title,
            click,
            // Only the first card carries the grid's focus requester
            if (index == 0) Modifier.focusRequester(gridFocusRequester) else Modifier
        )
    }
}
