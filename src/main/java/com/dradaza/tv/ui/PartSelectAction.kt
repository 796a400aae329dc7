/*
 * A click handler that writes its part index pi into the shared partIdx state.
 */
package com.dradaza.tv.ui

import androidx.compose.runtime.MutableIntState

internal class PartSelectAction(private val pi: Int, private val partIdx: MutableIntState) : () -> Unit {
    override fun invoke() {
        partIdx.intValue = pi
    }
}
