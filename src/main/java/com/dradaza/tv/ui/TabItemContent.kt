/*
 * Draws one category tab in a lazy row. When a tab gains focus, it stores the tab in focusedCat,
 * selects it through onSelect and scrolls the rail toward item i. A click only selects the tab.
 * The "All" tab also gets allFr, so it can be focused on request, and a handler that calls
 * onFocusTab on Up. A focused tab is white with black text. Otherwise the selected tab uses
 * SurfaceAlt and GoldText.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One instance serves every tab; each call draws items[i] and finds whether it is selected by
 * string equality with selected.
 */
private class TabItemContent(
    private val items: List<String>,
    private val selected: String,
    private val allFr: FocusRequester,
    private val onFocusTab: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val railScope: CoroutineScope,
    private val railState: LazyListState,
    private val focusedCat: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val cat = items[i]
        val isSel = cat == selected
        // This focus flag is kept across recompositions by remember, and it sets both the
        // background and the text colour.
        val focusedState = remember { mutableStateOf(false) }
        val tvTabMod = Modifier
            .fillMaxWidth()
            .then(if (cat == "All") Modifier.focusRequester(allFr) else Modifier)
            .then(
                if (cat == "All") {
                    // Remembered per onFocusTab, so a new handler object is made only when that
                    // callback changes.
                    val onKey = remember(onFocusTab) { FocusTabKeyHandler(onFocusTab) }
                    Modifier.onKeyEvent(onKey)
                } else Modifier
            )
            .onFocusChanged(
                remember(cat, onSelect, railScope, railState, i) {
                    { fs: FocusState ->
                        focusedState.value = fs.isFocused
                        // Losing focus only clears the flag, so the selection stays with the last
                        // focused tab.
                        if (fs.isFocused) {
                            focusedCat.value = cat
                            onSelect(cat)
                            // onFocusChanged can't suspend, so the scroll is launched in
                            // railScope. animateScrollToItem(i) moves the focused tab to the
                            // rail's start.
                            railScope.launch { railState.animateScrollToItem(i) }
                        }
                    }
                }
            )
            .clip(RoundedCornerShape(9.dp))
            .background(
                when {
                    // Focus is checked before selection, so a focused tab that is also selected
                    // still shows white.
                    focusedState.value -> Color.White
                    isSel -> SurfaceAlt
                    else  -> Color.Transparent
                }
            )
            .clickable(onClick = remember(onSelect, cat) { { onSelect(cat) } })
            .padding(horizontal = 14.dp, vertical = 9.dp)

        Box(modifier = tvTabMod, contentAlignment = Alignment.TopStart) {
            Text(
                text      = cat,
                color     = when {
                    focusedState.value -> Color.Black
                    isSel      -> GoldText
                    else       -> TextSecondary
                },
                fontSize   = 13.sp,
                fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                maxLines   = 1,
                overflow   = TextOverflow.Ellipsis,
            )
        }
    }
}
