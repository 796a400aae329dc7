/*
 * Renders one category chip per list index and records each chip's focus requester in a map shared
 * with other components. Clicking a chip writes its category into the shared state, and that state
 * decides which chip shows as selected.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent

class SportsChipItem(
    private val items: List<String>,
    private val chipRequesters: MutableMap<String, FocusRequester>,
    private val onFocusTab: () -> Unit,
    private val categoryState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scopeHolder: LazyItemScope, index: Int) {
        val category = items[index]
        // The requester is created on first render and reused afterwards, so each category keeps
        // exactly one requester in the map.
        val focusRequester = chipRequesters.getOrPut(category) { FocusRequester() }
        Box(
            Modifier.onKeyEvent(remember(onFocusTab) { UpHookKeyHandler(onFocusTab) }),
        ) {
            SportChip(
                label = category,
                selected = category == categoryState.value,
                modifier = Modifier.focusRequester(focusRequester),
                onClick = remember(category) { { categoryState.value = category } },
            )
        }
    }
}
