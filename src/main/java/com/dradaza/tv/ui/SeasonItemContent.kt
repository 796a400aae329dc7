/*
 * Renders one season chip in a lazy list, picking the season by index from items. The chip is
 * selected when selSeasonState holds a non-null value equal to that season's number. Its click
 * handler is remembered and built from the season, coroutine scope, selection, part index,
 * episodes state and id. Only the chip at index 0 attaches seasonFr.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

class SeasonItemContent(
    private val items: List<Api.Season>,
    private val seasonFr: FocusRequester,
    private val selSeasonState: MutableState<Int?>,
    private val partIdxState: MutableIntState,
    private val episodesState: MutableState<List<Api.Episode>?>,
    private val coroutineScope: CoroutineScope,
    private val id: Int,
) {

    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val num = item.number
        val sel = selSeasonState.value
        // A null selection means no season is chosen yet, so every chip renders unselected.
        val selected = sel != null && sel == num
        val focused = remember { mutableStateOf(false) }
        // The first season chip is the initial focus target
        val modifier = Modifier.then(if (index == 0) Modifier.focusRequester(seasonFr) else Modifier)
        val listener = remember { FocusStateListener(focused) }
        val focusModifier = modifier.onFocusChanged(listener)
        // The keys include every value the handler is built from. Changing any of them, such as a
        // new id or a different season at this index, rebuilds the handler instead of keeping a
        // stale one.
        val clickHandler = remember(selSeasonState, item, partIdxState, episodesState, coroutineScope, id) {
            SeasonSelectAction(item, coroutineScope, selSeasonState, partIdxState, episodesState, id)
        }
        // Modifier order matters here. clip comes before background so the fill is rounded to
        // 10dp, and padding comes last so it sits inside the colored area.
        val itemBox = focusModifier.clickable(onClick = clickHandler).clip(shape = RoundedCornerShape(10.dp)).background(color = if (focused.value) Color.White else if (selected) SurfaceAlt else Surface).padding(horizontal = 15.dp, vertical = 7.dp)
        Box(modifier = itemBox) {
            Text(seasonLabel(item), color = if (focused.value) Color.Black else if (selected) GoldText else TextPrimary, fontSize = 12.sp)
        }
    }
}
