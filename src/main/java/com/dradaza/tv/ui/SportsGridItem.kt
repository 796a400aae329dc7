/*
 * Renders one sports event card per grid cell. The cell index picks the event from items, and the
 * card's click action is a SportsGridOpenAction that shares the opening and cat state with the
 * rest of the grid.
 */
package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route
import kotlinx.coroutines.CoroutineScope

private class SportsGridItem(
    private val items: List<Api.SportEvent>,
    private val cardWidth: Dp,
    private val coroutineScope: CoroutineScope,
    private val ctx: Context,
    private val nav: (Route) -> Unit,
    private val opening: MutableState<Api.SportEvent?>,
    private val cat: MutableState<String>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid cell index goes straight into items, so it must be in range.
        val e = items[index]
        SportCard(
            e,
            cardWidth,
            onClick = remember(coroutineScope, ctx, nav, e) {
                SportsGridOpenAction(e, coroutineScope, opening, ctx, nav, cat)
            },
        )
    }
}
