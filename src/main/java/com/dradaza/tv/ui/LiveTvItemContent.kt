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
        val intrinsicChannel = items[i]
        // One requester per URL, kept in the shared map, so channels with equal URLs share it and
        // it outlives this call.
        val requester = channelFrs.getOrPut(intrinsicChannel.url) { FocusRequester() }
        // Remembered so the open handler keeps one instance while the channel and both callbacks
        // stay equal.
        val requester2 =
            remember(
                onChannelOpen,
                intrinsicChannel,
                nav,
            ) {
                ChannelOpenAction(onChannelOpen, intrinsicChannel, nav)
            }
        ChannelCard(
            channel = intrinsicChannel,
            requester = requester,
            onClick = requester2,
        )
    }
}
