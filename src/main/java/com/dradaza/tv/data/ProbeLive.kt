package com.dradaza.tv.data

import com.dradaza.tv.data.Api.Channel
import com.dradaza.tv.data.Api.liveHealth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Probes up to 40 channels without a known liveness state, 6 at a time. */
internal suspend fun CoroutineScope.probeLive(channels: List<Channel>) {
    // Channels already in liveHealth are skipped, and the cap of 40 counts only the channels still
    // unprobed.
    val pending = channels.filter { !liveHealth.containsKey(it.url) }.take(40)
    // Each group of 6 finishes before the next starts, so one slow probe holds up its whole group.
    pending.chunked(6).forEach { group ->
        group.map { c -> async { probeChannel(c) } }.awaitAll()
    }
}
