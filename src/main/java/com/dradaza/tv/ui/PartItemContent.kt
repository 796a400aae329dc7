/*
 * Renders one season-part chip in a lazy list, looking the part up by index in items. The chip
 * counts as selected when its index equals partIdxState. It attaches a remembered click handler
 * built from that index and state, and passes focus changes to a remembered listener built around
 * a per-item focused flag. Colors give focus priority, then selection, then the plain surface.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class PartItemContent(
    private val items: List<SeasonPart>,
    private val partIdxState: MutableIntState,
) {

    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val selected = index == partIdxState.intValue
        val focused = remember { mutableStateOf(false) }
        val listener = remember { FocusStateListener(focused) }
        val modifier = Modifier.onFocusChanged(listener)
        // The keys are partIdxState and index, so a slot that is reused for a different index gets
        // a new handler instead of one bound to the old index.
        val clickHandler = remember(partIdxState, index) { PartSelectAction(index, partIdxState) }
        val itemBox = modifier.clickable(onClick = clickHandler).clip(shape = RoundedCornerShape(8.dp)).background(color = if (focused.value) Color.White else if (selected) SurfaceAlt else Surface).padding(horizontal = 12.dp, vertical = 5.dp)
        Box(modifier = itemBox) {
            // The label spans the part's first to last episode number, e.g. "Ep 1-12" when its
            // episodes run 1 through 12. first() and last() throw on an empty episode list.
            Text("${item.label} \u00b7 Ep ${item.episodes.first().episode}-${item.episodes.last().episode}", color = if (focused.value) Color.Black else if (selected) GoldText else TextPrimary, fontSize = 11.sp)
        }
    }
}
