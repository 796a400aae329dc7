/*
 * Handles key events for the first server row, catching an up press to move focus to the tab
 * requester picked by tab.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class TabFocusKeyHandler(
    val items: LazyItemScope,
    val tabFrs: List<FocusRequester>,
    val tab: Int
) : Function1<KeyEvent, Boolean> {

    // Pressing up on the first server row moves focus back to the current tab.
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionUp) {
            // coerceIn keeps the position in 0..3, so a tab of 7 uses tabFrs[3]; runCatching
            // swallows any failure, such as a shorter list.
            runCatching { tabFrs[tab.coerceIn(0, 3)].requestFocus() }
            // The event is consumed even when the focus request failed.
            return true
        }
        return false
    }
}
