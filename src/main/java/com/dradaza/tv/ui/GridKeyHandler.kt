/*
 * Key handler for a row item: it reacts only to key-down events, and on D-pad right asks the
 * grid's requester for focus, while other keys stay unconsumed.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class GridKeyHandler(private val itemScope: LazyItemScope, private val gridRequester: FocusRequester) : (KeyEvent) -> Boolean {

    // D-pad right moves focus from the row into the grid.
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return if (keyEvent.type != KeyEventType.KeyDown) {
            false
        } else if (keyEvent.key == Key.DirectionRight) {
            // A failing focus request is swallowed by runCatching, and the key is still reported
            // as consumed.
            runCatching { gridRequester.requestFocus() }
            true
        } else {
            false
        }
    }
}
