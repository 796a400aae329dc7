/*
 * Grid header item that shows the Highlights title with a count taken from the highlights list.
 * For example, 3 events give "3 replays".
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.dradaza.tv.data.Api

private class HighlightsHeader(
    private val highlights: List<Api.SportEvent>,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        SectionHeader("Highlights", "${highlights.size} replays")
    }
}
