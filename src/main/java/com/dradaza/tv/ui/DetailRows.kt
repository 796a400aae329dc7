/*
 * Wires the detail screen's play action and builds its season and episode rows inside a lazy list.
 * onPlayClick picks a season and episode from nextTarget or from the current state, then passes
 * them to openServers. Movies and other non-tv types go to openServers with a null season and
 * episode. The same MutableState holders for detail, season, episodes, pending episode and
 * preparing flags are passed to both the play path and the rows, so a season change made in one is
 * seen by the other. The small flag helpers only get or set a Boolean state.
 */
package com.dradaza.tv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Play click on the detail screen: unreleased titles only show a notice; otherwise the
// title is added to history and the server picker is opened (tv titles with a season
// and episode).
internal fun onPlayClick(
    upcoming: Boolean, context: Context, releaseLabel: String, title: Api.Title, type: String,
    scope: CoroutineScope, detailState: MutableState<Api.Detail?>,
    seasonState: MutableState<Int?>, episodesState: MutableState<List<Api.Episode>?>,
    id: Int, pendingEp: MutableState<Pair<Int, Int>?>,
    onPlay: (String, List<Api.StreamSource>, Int, String?, String?, String, Int, String, Int?, Int?) -> Unit,
    preparing: MutableState<Boolean>, prepNote: MutableState<String>
) {
    if (upcoming) {
        // Unreleased titles get a long toast with the release label; history and servers are not
        // touched.
        Toast.makeText(context, "Ye title $releaseLabel ko release hoga — abhi available nahi", Toast.LENGTH_LONG).show()
    } else {
        // History is recorded before servers are chosen, so a tv title is recorded even when
        // nextTarget returns nothing.
        Store.addHistory(context, title)
        if (type == "tv") {
            // Use the next target if there is one, switching season and reloading its
            // episodes when it differs from the current season.
            var season: Int
            var episode: Int
            // The first value of the returned pair is the season and the second is the episode.
            val advance = nextTarget(type, context, detailState, seasonState, episodesState)
            if (advance != null) {
                season = advance.first
                // A missing season counts as 1, so a target of season 1 with no season selected
                // keeps the current episode list.
                val curS = readIndex(seasonState) ?: 1
                if (season != curS) {
                    seasonState.value = season
                    // Episodes are cleared first so the old season's list is not shown while the
                    // new one loads.
                    episodesState.value = null
                    // The load runs in the background, so openServers below is called with the new
                    // season and episode without waiting for the list.
                    scope.launch(block = LoadEpisodesFromTriple(id, advance, episodesState))
                }
                episode = advance.second
            } else {
                // Fall back to the current season (or 1) and its first loaded episode (or 1).
                season = readIndex(seasonState) ?: 1
                episode = readEpisodes(episodesState)?.firstOrNull()?.episode ?: 1
            }
            openServers(id, type, context, scope, pendingEp, detailState, onPlay,
                preparing, prepNote, season, episode)
        } else {
            openServers(id, type, context, scope, pendingEp, detailState, onPlay,
                preparing, prepNote, null, null)
        }
    }
}

private fun readFlagA(a: MutableState<Boolean>): Boolean = a.value

private fun writeFlagA(a: MutableState<Boolean>, v: Boolean) { a.value = v }

private fun readFlagB(a: MutableState<Boolean>): Boolean = a.value

private fun writeFlagB(a: MutableState<Boolean>, v: Boolean) { a.value = v }

private fun readFlagC(a: MutableState<Boolean>): Boolean = a.value

private fun writeFlagC(a: MutableState<Boolean>, v: Boolean) { a.value = v }

// Season row, newest season first.
internal fun seasonRow(
    detail: Api.Detail, focusRequester: FocusRequester, chipFocused: MutableState<Boolean>,
    selSeason: MutableIntState, episodes: MutableState<List<Api.Episode>?>,
    coroutineScope: CoroutineScope, id: Int,
    scope: LazyListScope
) {
    // Seasons 1, 2, 3 become 3, 2, 1, so the newest season is at index 0.
    val ordered = detail.seasons.sortedByDescending { it.number }
    scope.itemsIndexed(ordered) { idx, season ->
        SeasonChip(season != ordered.first(), season != ordered.last(),
            readFlagD(chipFocused), season, { writeFlagD(chipFocused, it) },
            {
                selSeason.intValue = season.number
                episodes.value = null
                // The loader gets a lambda that reads selSeason when it runs, not the number
                // captured at click time.
                coroutineScope.launch(block = LoadEpisodesForSeason(id, season, episodes) { selSeason.intValue })
            },
            Modifier.then(if (idx == 0) Modifier.focusRequester(focusRequester) else Modifier))
    }
}

/**
 * seasonRow passes this reader and writeFlagD so each season chip can read and set the shared
 * chipFocused flag.
 */
internal fun readFlagD(a: MutableState<Boolean>): Boolean = a.value

internal fun writeFlagD(a: MutableState<Boolean>, v: Boolean) { a.value = v }

internal fun readFlagE(a: MutableState<Boolean>): Boolean = a.value

internal fun writeFlagE(a: MutableState<Boolean>, v: Boolean) { a.value = v }

// Episode row for the current season of the shown title.
internal fun episodeRow(
    episodes: List<Api.Episode>, detailState: MutableState<Api.Detail?>,
    seasonState: MutableState<Int?>, context: Context, id: Int, type: String,
    onPlay: (String, List<Api.StreamSource>, Int, String?, String?, String, Int, String, Int?, Int?) -> Unit,
    scope: CoroutineScope, pendingEp: MutableState<Pair<Int, Int>?>,
    preparing: MutableState<Boolean>, prepNote: MutableState<String>,
    listScope: LazyListScope
) {
    // Without loaded detail the series name is an empty string.
    val sName = readDetail(detailState)?.title?.name ?: ""
    // With no season selected, the episodes are labelled as season 1.
    val curSeason = readIndex(seasonState) ?: 1
    // Each row item builds a DetailScreenEpisodeItem from the full episode list and invokes it
    // with the item scope and its index.
    listScope.itemsIndexed(episodes) { idx, e ->
        DetailScreenEpisodeItem(
            episodes,
            context,
            sName,
            curSeason,
            episodes,
            id,
            type,
            onPlay,
            scope,
            seasonState,
            pendingEp,
            detailState,
            preparing,
            prepNote
        ).invoke(this, idx)
    }
}
