/*
 * Holds one title with its keyboard state and input manager. When invoked, it first passes them to
 * hideIme and only then hands the title to onOpenDetail, so the keyboard is dealt with before the
 * detail action runs.
 */
package com.dradaza.tv.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dradaza.tv.data.Api

/**
 * Click action that hides the IME first; OpenDetailCallback is the same without hiding it.
 */
class TitleClickListener(
    private val onOpenDetail: (Api.Title) -> Unit,
    private val title: Api.Title,
    private val imeVisible: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val context: Context,
    private val imm: InputMethodManager?,
) : () -> Unit {

    override fun invoke() {
        // hideIme gets the captured state, controller, context and input manager unchanged; either
        // of the nullable two may be null.
        hideIme(imeVisible = imeVisible, keyboard = keyboard, context = context, imm = imm)
        onOpenDetail(title)
    }
}
