/*
 * Draws one Continue-row card per list index. It looks up the title, reads its saved resume
 * position and duration from Store, and hands them to PosterCard as a fraction and a clock text.
 * The wrapper box reports focus through onFocus, and only the card at index 0 gets firstFocus.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store

// One card of the Continue row, showing the saved resume position.
class ContinueRowItemContent(
    private val items: List<Api.Title>,
    private val onFocus: (Api.Title) -> Unit,
    private val ctx: android.content.Context,
    private val firstFocus: FocusRequester,
    private val onOpen: (Api.Title) -> Unit,
    private val onRemove: (Api.Title) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
    ) {
        val t = items[index]
        // hasFocus is also true while a child has focus, so focusing the PosterCard inside reports
        // this title.
        Box(modifier = Modifier.onFocusChanged { if (it.hasFocus) onFocus(t) }, contentAlignment = androidx.compose.ui.Alignment.TopStart) {
            val rp = Store.resumeMs(ctx, t.name)
            val rd = Store.resumeDur(ctx, t.name)
            // With rp 30000 and rd 120000, progress is 0.25; a duration of zero or less gives null
            // progress and null text instead of a fraction.
            PosterCard(
                t, onOpen = { onOpen(t) },
                progress = if (rd > 0) rp.toFloat() / rd else null,
                progressText = if (rd > 0) "${fmtClock(rp)} / ${fmtClock(rd)}" else null,
                onRemove = { onRemove(t) },
                focusRequester = if (index == 0) firstFocus else null,
                width = 118.dp, height = 146.dp,
            )
        }
    }
}
