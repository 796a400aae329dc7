/*
 * Draws the poster card at one index of a lazy row and ties its open, focus and long-press
 * callbacks to that title. When endGuard is set, the card at the last index of list is wrapped in
 * EndShake and gets no focus or up requester. Every other card gets a per-index requester or
 * firstFocus, plus upTo. Each callback is remembered, keyed on the callback and the title, so
 * recomposition keeps the same lambda while those stay the same.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import com.dradaza.tv.data.Api

// Content of one poster card in a PosterRow.
internal class PosterRowItemContent(
    private val items: List<Api.Title>,
    private val list: List<Api.Title>,
    private val endGuard: Boolean,
    private val itemFocus: ((Int) -> FocusRequester?)?,
    private val firstFocus: FocusRequester?,
    private val longPress: ((Api.Title) -> Unit)?,
    private val onOpen: (Api.Title) -> Unit,
    private val onFocusTitle: (Api.Title) -> Unit,
    private val onIndexFocused: ((Int) -> Unit)?,
    private val badge: String?,
    private val upTo: FocusRequester?,
    private val cardW: Dp,
    private val cardH: Dp,
    private val showDate: Boolean,
    private val showTitle: Boolean = true,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be a valid index into items, or this lookup throws.
        val t = items[idx]
        // The last-card test uses list, not items; with five titles in list, only idx 4 counts as
        // last.
        val isLast = idx == list.lastIndex
        if (endGuard && isLast) {
            // With endGuard set, the last card is wrapped in EndShake.
            EndShake {
                // A null longPress gives the card no long-press handler at all, rather than an
                // empty lambda.
                val onLongPress = if (longPress == null) null else remember(longPress, t) { { longPress(t) } }
                PosterCard(
                    t,
                    remember(onOpen, t) { { onOpen(t) } },
                    onFocusChange = remember(onFocusTitle, t, onIndexFocused, idx) {
                        { onFocusTitle(t); onIndexFocused?.invoke(idx) }
                    },
                    badge = badge,
                    width = cardW,
                    height = cardH,
                    showDate = showDate,
                    showTitle = showTitle,
                    onLongPress = onLongPress,
                )
            }
        } else {
            // Without a per-index requester, only the first card takes firstFocus.
            val requester = itemFocus?.invoke(idx) ?: if (idx == 0) firstFocus else null
            val onLongPress = if (longPress == null) null else remember(longPress, t) { { longPress(t) } }
            // Unlike the end-guard branch, this card also receives focusRequester and upRequester.
            PosterCard(
                t,
                remember(onOpen, t) { { onOpen(t) } },
                onFocusChange = remember(onFocusTitle, t, onIndexFocused, idx) {
                    { onFocusTitle(t); onIndexFocused?.invoke(idx) }
                },
                badge = badge,
                focusRequester = requester,
                upRequester = upTo,
                width = cardW,
                height = cardH,
                showDate = showDate,
                showTitle = showTitle,
                onLongPress = onLongPress,
            )
        }
    }
}
