package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the episode list arguments as a LazyListScope content lambda. invoke passes every captured
 * value to detailEpisodeList in declaration order, with the list scope last.
 */
class DetailEpisodeListLambda(
    val items: List<*>,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val context: Context,
    val intValue: Int,
    val text: String,
    val callback: Function10<*, *, *, *, *, *, *, *, *, *, *>,
    val scope: CoroutineScope,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        detailEpisodeList(
            items, firstState, secondState, context, intValue, text, callback, scope,
            thirdState, fourthState, fifthState, listScope,
        )
    }
}
