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
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val intValue: Int,
    val fourthState: MutableState<*>,
    val callback: Function10<*, *, *, *, *, *, *, *, *, *, *>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
) : () -> Unit {
    override fun invoke() {
        detailPlayClick(
            flag, context, firstText, title, secondText, scope, firstState, secondState,
            thirdState, intValue, fourthState, callback, fifthState, sixthState,
        )
    }
}
