package com.dradaza.tv.ui

import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

internal class LoadEpisodesForSeason(
    val id: Int,
    val se: Api.Season,
    val episodes: MutableState<List<Api.Episode>?>,
    // The season selected now: a load that finishes after another season was picked is dropped.
    val selected: () -> Int?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Overwrites the whole episode list for this season. Failures propagate to the caller.
        Api.episodes(id, se.number).let { if (selected() == se.number) episodes.value = it }
    }
}
