package com.dradaza.tv.ui

import android.content.Context
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store
import kotlinx.coroutines.CoroutineScope

/** Scans the providers for a title and caches all their sources under [key]; failures are ignored. */
internal class DetailScreenOpenServersScan(private val ctx: Context, private val key: String, private val id: Int, private val type: String, private val season: Int?, private val episode: Int?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching swallows any exception from the scan or the save, so a failed scan saves
        // nothing and never throws.
        runCatching {
            Store.saveScan(ctx, key, Api.scanCached(id, type, season, episode).flatMap { it.sources })
        }
    }
}
