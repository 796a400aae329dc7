package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

/**
 * Play click handler. Each invoke reuses the values captured at construction, so later changes
 * arrive only through the held MutableState objects.
 */
class DetailPlayClickLambda(
    val flag: Boolean,
    val context: Context,
    val firstText: String,
    val title: Api.Title,
    val secondText: String,
    val scope: CoroutineScope,
    val firstState: MutableState<Api.Detail?>,
    val secondState: MutableState<Int?>,
    val thirdState: MutableState<List<Api.Episode>?>,
    val intValue: Int,
    val fourthState: MutableState<Pair<Int, Int>?>,
    val callback: (String, List<Api.StreamSource>, Int, String?, String?, String, Int, String, Int?, Int?) -> Unit,
    val fifthState: MutableState<Boolean>,
    val sixthState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onPlayClick(
            flag, context, firstText, title, secondText, scope, firstState, secondState,
            thirdState, intValue, fourthState, callback, fifthState, sixthState,
        )
    }
}
