/*
 * Copies each focus change into a Boolean state holder, true exactly while the element is focused.
 */
package com.dradaza.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FocusStateListener(
    val f: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        f.value = focusState.isFocused
    }
}
