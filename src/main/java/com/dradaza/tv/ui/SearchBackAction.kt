/*
 * Captures the back-action arguments so the call can be passed around as a lambda; invoking it
 * forwards all seven stored values, in constructor order, to searchScreenAction and returns that
 * function's result.
 */
package com.dradaza.tv.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

class SearchBackAction(
    val function: () -> Unit,
    val state: MutableState<Boolean>,
    val keyboard: SoftwareKeyboardController?,
    val context: Context,
    val imm: InputMethodManager?,
    val firstRequester: FocusRequester,
    val secondRequester: FocusRequester,
) : () -> Any? {
    override fun invoke(): Any? {
        return searchScreenAction(function, state, keyboard, context, imm, firstRequester, secondRequester)
    }
}
