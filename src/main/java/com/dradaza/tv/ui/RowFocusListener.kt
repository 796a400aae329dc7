/*
 * Mirrors the row's own focus (not a child's) into rowFocused on every change.
 */
package com.dradaza.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class RowFocusListener(private val rowFocused: MutableState<Boolean>) : (FocusState) -> Unit {

    override fun invoke(focusState: FocusState) {
        rowFocused.value = focusState.isFocused
    }
}
