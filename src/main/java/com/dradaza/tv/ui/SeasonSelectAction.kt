/*
 * Switches to the chosen season. It records the season number, resets the part index to 0, clears
 * the episode list, and then launches LoadEpisodesForSeason in scope.
 */
package com.dradaza.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeasonSelectAction(
    private val se: Api.Season,
    private val scope: CoroutineScope,
    private val selSeason: MutableState<Int?>,
    private val partIdx: MutableIntState,
    private val episodes: MutableState<List<Api.Episode>?>,
    private val id: Int
) : () -> Unit {
    override fun invoke() {
        selSeason.value = se.number
        partIdx.intValue = 0
        // Clearing the list drops the previous season's episodes before the load starts.
        episodes.value = null
        // The lambda reads selSeason when the loader runs, not when the coroutine is launched.
        scope.launch(block = LoadEpisodesForSeason(se = se, episodes = episodes, id = id) { selSeason.value })
    }
}
