/*
 * Turns a per-channel content-type function into an index-based one by reading items[index].
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

class LiveTvItemContentType(
    private val contentType: (Api.Channel) -> Any?,
    private val items: List<Api.Channel>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
