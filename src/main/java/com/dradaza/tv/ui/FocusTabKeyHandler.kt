package com.dradaza.tv.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Key handler for the "All" tab: pressing Up moves focus to the tab row via onFocusTab

internal class FocusTabKeyHandler(
    private val onFocusTab: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown of Up is consumed. KeyUp and every other key return false, so normal focus
        // movement still runs.
        return if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
            onFocusTab(); true
        } else false
    }
}
