/*
 * Packages the arguments of a play click as a no-argument function object, so invoking it calls
 * onPlayClick with every captured value in declaration order.
 */
package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

class DetailPlayClickLambda(
    val upcoming: Boolean,
    val context: Context,
    val releaseLabel: String,
    val title: Api.Title,
    val type: String,
    val scope: CoroutineScope,
    val detailState: MutableState<Api.Detail?>,
    val seasonState: MutableState<Int?>,
    val episodesState: MutableState<List<Api.Episode>?>,
    val id: Int,
    val pendingEp: MutableState<Pair<Int, Int>?>,
    val onPlay: (String, List<Api.StreamSource>, Int, String?, String?, String, Int, String, Int?, Int?) -> Unit,
    val preparing: MutableState<Boolean>,
    val prepNote: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The argument order must match onPlayClick's parameters; the state holders go in as the
        // same MutableState objects, so writes made through them reach every other holder.
        onPlayClick(
            upcoming, context, releaseLabel, title, type, scope, detailState, seasonState,
            episodesState, id, pendingEp, onPlay, preparing, prepNote,
        )
    }
}
