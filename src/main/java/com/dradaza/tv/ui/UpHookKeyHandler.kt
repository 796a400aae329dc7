/*
 * Key handler that turns a D-pad Up press into a call to onFocusTab and consumes it. Every other
 * event returns false and keeps propagating.
 */
package com.dradaza.tv.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class UpHookKeyHandler(
    private val onFocusTab: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown acts, so the release of Up passes through unhandled.
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key == Key.DirectionUp) {
            onFocusTab()
            return true
        }
        return false
    }
}
