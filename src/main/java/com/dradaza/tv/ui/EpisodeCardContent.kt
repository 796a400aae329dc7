/*
 * Shows one episode card whose click opens playback servers for that episode. Content remembers an
 * EpisodeCardPlayAction so recompositions reuse it while the listed keys stay equal. The action
 * holds selSeason as a state holder and reads its value at click time, so changing the selected
 * season needs no new action.
 */
package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

internal class EpisodeCardContent(
    private val ep: Api.Episode,
    private val prog: Float?,
    private val id: Int,
    private val type: String,
    private val ctx: Context,
    private val onPlay: (String, List<Api.StreamSource>, Int, String?, String?, String, Int, String, Int?, Int?) -> Unit,
    private val scope: CoroutineScope,
    private val selSeason: MutableState<Int?>,
    private val pendingEp: MutableState<Pair<Int, Int>?>,
    private val detail: MutableState<Api.Detail?>,
    private val preparing: MutableState<Boolean>,
    private val prepNote: MutableState<String>
) {
    @Composable
    fun Content() {
        val play = remember(id, type, ctx, onPlay, scope, selSeason, ep) {
            EpisodeCardPlayAction(ep, selSeason, id, type, ctx, scope, pendingEp, detail, onPlay, preparing, prepNote)
        }
        EpisodeCard(ep = ep, progress = prog, onClick = play)
    }
}
