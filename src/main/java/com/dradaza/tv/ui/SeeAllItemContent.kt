/*
 * Draws a SeeAllCard as one lazy-list item, passing onSeeAll through as its action.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SeeAllItemContent(
    private val onSeeAll: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SeeAllCard(onSeeAll)
    }
}
