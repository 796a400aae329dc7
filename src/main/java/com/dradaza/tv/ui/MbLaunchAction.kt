/*
 * Click action that loads direct streams for a search hit in the given scope, then plays them
 * through onPlayDirect with the hit's title, or shows a toast when none come back.
 */
package com.dradaza.tv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MbLaunchAction(
    private val scope: CoroutineScope,
    private val mbLoading: MutableState<String?>,
    private val hit: Api.MbHit,
    private val context: Context,
    private val onPlayDirect: (String, List<Api.StreamSource>) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // The shared loading state acts as a guard, so clicks are ignored while streams load.
        if (mbLoading.value != null) return
        scope.launch {
            mbLoading.value = hit.subjectId
            // Series hits pass 1 for both numeric arguments, and other hits pass 0.
            val streams = Api.mbStreams(hit.subjectId, if (hit.isSeries) 1 else 0, if (hit.isSeries) 1 else 0)
            mbLoading.value = null
            if (streams.isEmpty()) {
                Toast.makeText(context, "Iske liye direct stream nahi mila", Toast.LENGTH_SHORT).show()
            } else {
                onPlayDirect(hit.title, streams)
            }
        }
    }
}
