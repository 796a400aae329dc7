/*
 * Zero-argument callback that hands its stored title to onOpenDetail.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

class OpenDetailCallback(private val onOpenDetail: (Api.Title) -> Unit, private val title: Api.Title) : () -> Unit {

    override fun invoke() {
        onOpenDetail(title)
    }
}
