/*
 * Renders one hit of a lazy grid as a poster card whose click is an MbLaunchAction built from this
 * cell's hit and dependencies. The shared mbLoading state decides the card's loading flag and is
 * also handed to the launch action.
 */
package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

/** Grid cell for one search hit; shows loading while [mbLoading] holds its subject id. */
private class MbHitGridItem(
    private val items: List<Api.MbHit>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onPlayDirect: (String, List<Api.StreamSource>) -> Unit,
    private val mbLoading: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be a valid position in items, or the lookup throws.
        val m = items[index]
        // Reading mbLoading.value here makes the cell recompose whenever that value changes.
        MbPosterCard(
            hit = m,
            loading = mbLoading.value == m.subjectId,
            onClick = MbLaunchAction(
                scope = this.scope,
                mbLoading = mbLoading,
                hit = m,
                context = ctx,
                onPlayDirect = onPlayDirect,
            ),
        )
    }
}
