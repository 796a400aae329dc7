package com.dradaza.tv

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dradaza.tv.data.Api
import com.dradaza.tv.data.AppLog
import com.dradaza.tv.state.Route
import com.dradaza.tv.state.Store

// File-level helper. Resolves the next episode's sources and replaces the
// top route with a PlayerScreen route carrying the new episode's sources
// and its own scanKey. Stays on the current route if none are found.
internal suspend fun switchToNextEpisode(
    season: Int, episode: Int,
    src: Route.Player,
    ctx: SnapshotStateList<Route>,
    appCtx: Context,
) {
    AppLog.i("Nav", "next episode -> S${season}E${episode}")
    // A thrown exception is treated like an empty result, so fetch failures also keep the current
    // route.
    val newSrcs = runCatching { Api.nextEpisodeSources(src.tmdbId, season, episode) }
        .getOrNull().orEmpty()
    if (newSrcs.isEmpty()) {
        AppLog.i("Nav", "next S${season}E${episode}: no sources, staying")
        return
    }
    // Strips a trailing " · S1E2" so the suffix doesn't stack: "Show · S1E2" becomes "Show ·
    // S1E3".
    val baseTitle = src.title
        .replace(Regex("\\s*·\\s*S\\d+E\\d+\\s*$"), "")
    val newRoute = Route.Player(
        title = "$baseTitle · S${season}E${episode}",
        sources = orderNext(appCtx, src, newSrcs),
        initial = 0,
        poster = src.poster,
        scanKey = Store.scanKey(src.tmdbId, "tv", season, episode),
        category = src.category,
        tmdbId = src.tmdbId,
        type = "tv", season = season, episode = episode,
    )
    // Replaces rather than pushes, so Back skips the old episode. ctx must not be empty.
    ctx[ctx.lastIndex] = newRoute
}
