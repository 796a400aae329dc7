/*
 * Suspend effect body that calls Api.prefetchSports for the event id only when the card is
 * focused. The scope argument goes unused.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope

private class SportCardPrefetch(
    private val focused: Boolean,
    private val e: Api.SportEvent,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (focused) Api.prefetchSports(e.id)
    }
}
