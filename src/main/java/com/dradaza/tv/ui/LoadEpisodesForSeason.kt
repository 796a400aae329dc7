package com.dradaza.tv.ui

import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

internal class LoadEpisodesForSeason(
    val id: Int,
    val se: Api.Season,
    val episodes: MutableState<List<Api.Episode>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Overwrites the whole episode list for this season. Failures propagate to the caller.
        episodes.value = Api.episodes(id, se.number)
    }
}
