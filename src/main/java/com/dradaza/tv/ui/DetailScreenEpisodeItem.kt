/*
 * Draws one row of an episode list: it reads the episode at index i, looks up its saved progress
 * for this show and season, and shows a card. The row at the last index of the shown episodes is
 * wrapped in EndShake and drawn by EpisodeCardContent. Every other row uses EpisodeCard with a
 * remembered server-opening action.
 */
package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store
import kotlinx.coroutines.CoroutineScope

/** One episode card; the last shown episode is wrapped in EndShake instead. */
class DetailScreenEpisodeItem(private val items: List<Any?>, private val ctx: Context, private val showName: String, private val seasonNo: Int, private val shown: List<Api.Episode>, private val id: Int, private val type: String, private val onPlay: (String, List<Api.StreamSource>, Int, String?, String?, String, Int, String, Int?, Int?) -> Unit, private val scope: CoroutineScope, private val selSeason: MutableState<Int?>, private val pendingEp: MutableState<Pair<Int, Int>?>, private val detail: MutableState<Api.Detail?>, private val preparing: MutableState<Boolean>, private val prepNote: MutableState<String>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // Throws if the item at i is not an episode.
        val e = items[i] as Api.Episode
        val pr = Store.epProgress(ctx, showName, seasonNo, e.episode)
        // Index i is compared with shown's last index, so items and shown share positions.
        if (i == shown.lastIndex) EndShake { EpisodeCardContent(e, pr, id, type, ctx, onPlay, scope, selSeason, pendingEp, detail, preparing, prepNote).Content() }
        else { val onClick = remember(id, type, ctx, onPlay, scope, selSeason, e) { EpisodeOpenServersAction(e, selSeason, id, type, ctx, scope, pendingEp, detail, onPlay, preparing, prepNote) }
            // The onClick action is rebuilt only when one of its remember keys changes, the
            // episode among them.
            EpisodeCard(e, pr, onClick) }
    }
}
