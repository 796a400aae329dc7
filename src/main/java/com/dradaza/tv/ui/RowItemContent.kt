/*
 * Draws one grid cell by index: it looks up the title and shows it as a poster card whose click
 * opens that title's detail.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.dradaza.tv.data.Api

internal class RowItemContent(
    private val items: List<Api.Title>,
    private val onOpenDetail: (Api.Title) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // An index outside items throws.
        val t = items[index]
        PosterCard(t, { onOpenDetail(t) })
    }
}
