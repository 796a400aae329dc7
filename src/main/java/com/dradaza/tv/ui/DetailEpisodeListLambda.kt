package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the episode list arguments as a LazyListScope content lambda. invoke passes every captured
 * value to detailEpisodeList in declaration order, with the list scope last.
 */
class DetailEpisodeListLambda(
    val items: List<Api.Episode>,
    val firstState: MutableState<Api.Detail?>,
    val secondState: MutableState<Int?>,
    val context: Context,
    val intValue: Int,
    val text: String,
    val callback: (String, List<Api.StreamSource>, Int, String?, String?, String, Int, String, Int?, Int?) -> Unit,
    val scope: CoroutineScope,
    val thirdState: MutableState<Pair<Int, Int>?>,
    val fourthState: MutableState<Boolean>,
    val fifthState: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        episodeRow(
            items, firstState, secondState, context, intValue, text, callback, scope,
            thirdState, fourthState, fifthState, listScope,
        )
    }
}
