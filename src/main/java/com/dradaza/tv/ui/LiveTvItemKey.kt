/*
 * Turns a per-channel key function into an index-based one by reading items[index].
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

class LiveTvItemKey(
    private val key: (Api.Channel) -> Any,
    private val items: List<Api.Channel>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
