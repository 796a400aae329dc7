/*
 * Renders one sport event card per grid index. The requester map and category state are shared
 * with the chip row, so the requester handed to a card follows the selected category. Clicking a
 * card runs an action built from the event, the scope, the context, the navigation callback and
 * the shared states.
 */
package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route
import kotlinx.coroutines.CoroutineScope

class SportsGridIndexedItem(
    private val items: List<Api.SportEvent>,
    private val cardWidth: Dp,
    private val columns: Int,
    private val chipRequesters: Map<String, FocusRequester>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val onNavigate: (Route) -> Unit,
    private val categoryState: MutableState<String>,
    private val openingState: MutableState<Api.SportEvent?>,
) {
    @Composable
    operator fun invoke(scopeHolder: LazyGridItemScope, index: Int) {
        val event = items[index]
        // Cards in the first row hand focus up to the selected category chip.
        val isFirstRow = index < columns
        SportCard(
            event = event,
            cardWidth = cardWidth,
            requester = if (isFirstRow) chipRequesters[categoryState.value] else null,
            onClick = remember(coroutineScope, context, onNavigate, event) {
                OpenEventAction(event, coroutineScope, openingState, context, onNavigate, categoryState)
            },
        )
    }
}
