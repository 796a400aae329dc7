/*
 * Handles only the key-down phase of the down arrow; key-up events and every other key return
 * false, so other handlers still see them.
 */
package com.dradaza.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** DOWN key press: bumps the content tick and enters the row below. */
private class DownKeyHook(
    private val contentTick: androidx.compose.runtime.MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        if (ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionDown) {
            contentTick.intValue = contentTick.intValue + 1
            // enterRow is nullable, so when it is unset the tick still advances and the event is
            // still consumed.
            HomeData.enterRow?.invoke()
            return true
        }
        return false
    }
}
