/*
 * Grid card click action with the same body as OpenEventAction. It forwards e, the scope, the
 * context and nav to openEvent, handing the opening and cat states over as lambdas read or written
 * when openEvent runs.
 */
package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route
import kotlinx.coroutines.CoroutineScope

internal class SportsGridOpenAction(
    private val e: Api.SportEvent,
    private val scope: CoroutineScope,
    private val opening: MutableState<Api.SportEvent?>,
    private val ctx: Context,
    private val nav: (Route) -> Unit,
    private val cat: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        openEvent(scope, { opening.value }, { opening.value = it }, ctx, nav, { cat.value }, e)
    }
}
