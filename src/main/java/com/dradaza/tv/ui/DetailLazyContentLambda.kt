package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the detail screen's list arguments as a LazyListScope lambda. invoke forwards them to
 * seasonRow unchanged and in order.
 */
class DetailLazyContentLambda(
    val detail: Api.Detail,
    val focusRequester: FocusRequester,
    val chipFocused: MutableState<Boolean>,
    val selSeason: MutableIntState,
    val episodes: MutableState<List<Api.Episode>?>,
    val scope: CoroutineScope,
    val id: Int,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        seasonRow(detail, focusRequester, chipFocused, selSeason, episodes, scope, id, listScope)
    }
}
