package com.dradaza.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * Mirrors isFocused only, so a focused child does not set the flag.
 */
internal class FocusStateListener(private val pf: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        pf.value = it.isFocused
    }
}
