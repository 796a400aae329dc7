/*
 * Renders the channel at index i of a lazy grid: it fetches the channel, reuses or creates its
 * FocusRequester in the caller's map, and hands ChannelCard an open action that is remembered
 * until the callbacks or channel change.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route

class LiveTvItemContent(
    private val items: List<Api.Channel>,
    private val channelFrs: MutableMap<String, FocusRequester>,
    private val onChannelOpen: (String) -> Unit,
    private val nav: (Route) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val channel = items[i]
        // The map is keyed by url, so channels with equal urls share one requester.
        val requester = channelFrs.getOrPut(channel.url) { FocusRequester() }
        val onOpen =
            remember(
                onChannelOpen,
                channel,
                nav,
            ) {
                ChannelOpenAction(onChannelOpen, channel, nav)
            }
        ChannelCard(
            channel = channel,
            requester = requester,
            onClick = onOpen,
        )
    }
}
