/*
 * Click handler that selects category c by writing it into cat.
 */
package com.dradaza.tv.ui

import androidx.compose.runtime.MutableState

private class CategoryTabSelect(
    private val c: String,
    private val cat: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        cat.value = c
    }
}
