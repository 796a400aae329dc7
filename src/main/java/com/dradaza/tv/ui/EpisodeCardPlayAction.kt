/*
 * A click handler for an episode card that opens servers for this episode in the currently
 * selected season. It holds the shared UI state holders and passes them unchanged to openServers,
 * along with the season and episode numbers it computes.
 */
package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

internal class EpisodeCardPlayAction(
    private val ep: Api.Episode,
    private val selSeason: MutableState<Int?>,
    private val id: Int,
    private val type: String,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val pendingEp: MutableState<Pair<Int, Int>?>,
    private val detail: MutableState<Api.Detail?>,
    private val onPlay: (String, List<Api.StreamSource>, Int, String?, String?, String, Int, String, Int?, Int?) -> Unit,
    private val preparing: MutableState<Boolean>,
    private val prepNote: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // No selected season counts as season 1, so with selSeason null and ep.episode 3 the call
        // below gets season 1, episode 3.
        val s = selSeason.value ?: 1
        openServers(id, type, ctx, scope, pendingEp, detail, onPlay, preparing, prepNote, s, ep.episode)
    }
}
