/*
 * Handles remote D-pad presses. Up moves focus to the play requester and Down moves it to the
 * content requester.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class KeyNavigator(
    private val column: ColumnScope,
    private val playFr: FocusRequester,
    private val contentFr: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down events count, so a single press moves focus once and its key-up is not
        // handled.
        if (e.type != KeyEventType.KeyDown) return false
        when (e.key) {
            // runCatching absorbs the exception requestFocus throws when the requester is not
            // attached, and the key still counts as consumed.
            Key.DirectionUp -> { runCatching { playFr.requestFocus() }; return true }
            Key.DirectionDown -> { runCatching { contentFr.requestFocus() }; return true }
        }
        // Other keys are not consumed, so default handling still gets them.
        return false
    }
}
