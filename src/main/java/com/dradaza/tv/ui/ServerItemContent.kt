/*
 * Draws one row of a lazy server list: ServerItemContent.invoke takes the source at position i and
 * hands it to ServerRow with a 1-based number and a selected mark when i equals index. Only the
 * first row gets a TabFocusKeyHandler, which sends focus back to the tab row on an up press. The
 * row's own focus state decides its colours.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dradaza.tv.data.Api

internal class ServerItemContent(
    val sources: List<Api.StreamSource>,
    val index: Int,
    val tabFrs: List<FocusRequester>,
    val tab: Int,
    val onPickSource: (Int) -> Unit
) {

    @Composable
    fun invoke(thisItems: LazyItemScope, i: Int) {
        // An i outside the sources list throws here.
        val source = sources[i]
        val modifier = Modifier.fillMaxWidth()
        val keyModifier = if (i == 0) {
            // The remember keys rebuild the handler when the scope, the requester list or tab
            // changes.
            val handler = remember(thisItems, tabFrs, tab) { TabFocusKeyHandler(thisItems, tabFrs, tab) }
            Modifier.onPreviewKeyEvent(handler)
        } else {
            Modifier
        }
        // Remembered, so the row keeps the same click lambda until onPickSource or i changes.
        val onClick = remember(onPickSource, i) { { onPickSource(i) } }
        ServerRow(
            index = i + 1,
            source = source,
            isSelected = i == index,
            modifier = modifier.then(keyModifier),
            onClick = onClick,
        )
    }
}

// One row of the server list: its number, quality and provider; the selected row is marked.
@Composable
internal fun ServerRow(index: Int, source: Api.StreamSource, isSelected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Kept per row and set by onFocusChanged, this drives both the background and the text colour.
    var focused by remember { mutableStateOf(false) }
    // The background is white when focused, otherwise SurfaceAlt when selected, otherwise
    // transparent.
    Box(modifier.onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick)
        .background(if (focused) Color.White else if (isSelected) SurfaceAlt else Color.Transparent)
        .padding(horizontal = 14.dp, vertical = 8.dp)) {
        // With index 3 and the row selected, the text is "3.  quality · provider  ✓".
        Text("$index.  ${source.quality} \u00b7 ${source.provider}" + if (isSelected) "  \u2713" else "",
            color = if (focused) Color.Black else TextPrimary, fontSize = 14.sp, maxLines = 1)
    }
}
