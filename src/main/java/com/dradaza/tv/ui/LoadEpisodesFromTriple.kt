package com.dradaza.tv.ui

import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

internal class LoadEpisodesFromTriple(
    val id: Int,
    val nt: Triple<Int, Int, Boolean>,
    val episodes: MutableState<List<Api.Episode>?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Only the triple's first element is read. The second value and the Boolean are ignored here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The first element of the triple is the season number
        episodes.value = Api.episodes(id, nt.first)
    }
}
