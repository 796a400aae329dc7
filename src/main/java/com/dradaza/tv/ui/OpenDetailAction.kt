/*
 * No-argument callback that hands the captured title to onOpenDetail each time it runs.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

private class OpenDetailAction(
    private val onOpenDetail: (Api.Title) -> Unit,
    private val t: Api.Title,
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(t)
    }
}
