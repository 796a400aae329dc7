/*
 * Calls onChannelOpen with the channel URL, then navigates to a Player route whose sources are the
 * remembered choice, the channel URL and the alternates.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route

// Opens a live channel in the player, trying the previously chosen stream first

internal class ChannelOpenAction(
    private val onChannelOpen: (String) -> Unit,
    private val c: com.dradaza.tv.data.Api.Channel,
    private val nav: (com.dradaza.tv.state.Route) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onChannelOpen(c.url)
        val chosenUrl = Api.liveChosen[c.url]
        // Example: chosen B, url A, alts [B, C] gives [B, A, C]; distinct keeps first occurrences,
        // so initial 0 plays B.
        val allUrls = (listOfNotNull(chosenUrl) + listOf(c.url) + c.alts).distinct()
        val streams = allUrls.map { u ->
            Api.StreamSource(url = u, quality = "LIVE", raw = c.name, provider = "IPTV")
        }
        nav(Route.Player(title = c.name, sources = streams, initial = 0, channelUrl = c.url))
    }
}
