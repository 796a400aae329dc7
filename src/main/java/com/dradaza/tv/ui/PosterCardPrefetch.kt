package com.dradaza.tv.ui

import android.content.Context
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

// Prefetches the title's details while its card is focused.
internal class PosterCardPrefetch(
    private val focused: Boolean,
    private val ctx: Context,
    private val title: Api.Title,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Prefetches only if the card was focused when this was built; the scope is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        if (focused) Api.prefetch(ctx, title.id, title.type)
    }
}
