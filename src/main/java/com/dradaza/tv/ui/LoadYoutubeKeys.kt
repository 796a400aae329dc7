/*
 * Looks up trailer keys by the detail's title name and year, then replaces the whole ytKeys list
 * with the result.
 */
package com.dradaza.tv.ui

import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

internal class LoadYoutubeKeys(
    val d: Api.Detail,
    val ytKeys: MutableState<List<String>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ytKeys.value = Api.youtubeTrailer(d.title.name, d.title.year)
    }
}
