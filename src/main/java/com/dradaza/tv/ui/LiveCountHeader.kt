/*
 * Grid header that counts events. With 2 live of 5, the subtitle reads "2 live now · 5 total";
 * with none live, it reads "5 matches".
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.dradaza.tv.data.Api

private class LiveCountHeader(
    private val events: List<Api.SportEvent>,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        val live = events.count { it.live }; val total = events.size
        SectionHeader("Live & Upcoming", if (live > 0) "$live live now · $total total" else "$total matches")
    }
}
