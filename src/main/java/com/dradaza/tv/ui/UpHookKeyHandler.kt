package com.dradaza.tv.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class UpHookKeyHandler(
    private val onFocusTab: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(p1: KeyEvent): Boolean {
        // Ignoring key-up stops one Up press from calling onFocusTab twice. Other keys pass
        // through unconsumed.
        if (p1.type != KeyEventType.KeyDown) return false
        if (p1.key == Key.DirectionUp) {
            onFocusTab()
            return true
        }
        return false
    }
}
