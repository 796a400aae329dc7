package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the episode list arguments as a LazyListScope content lambda. invoke passes every captured
 * value to episodeRow in declaration order, with the list scope last.
 */
class DetailEpisodeListLambda(
    val items: List<Api.Episode>,
    val detailState: MutableState<Api.Detail?>,
    val seasonState: MutableState<Int?>,
    val context: Context,
    val id: Int,
    val type: String,
    val onPlay: (String, List<Api.StreamSource>, Int, String?, String?, String, Int, String, Int?, Int?) -> Unit,
    val scope: CoroutineScope,
    val pendingEp: MutableState<Pair<Int, Int>?>,
    val preparing: MutableState<Boolean>,
    val prepNote: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        episodeRow(
            items, detailState, seasonState, context, id, type, onPlay, scope,
            pendingEp, preparing, prepNote, listScope,
        )
    }
}
