/*
 * A click handler with the same body as EpisodeCardPlayAction: it reads the selected season when
 * invoked and calls openServers with it and the episode number. All the state holders it receives
 * are passed straight through without being read here.
 */
package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

internal class EpisodeOpenServersAction(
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
        // A null season falls back to 1; a selected season 2 with episode 5 opens season 2,
        // episode 5.
        val s = selSeason.value ?: 1
        openServers(id, type, ctx, scope, pendingEp, detail, onPlay, preparing, prepNote, s, ep.episode)
    }
}
