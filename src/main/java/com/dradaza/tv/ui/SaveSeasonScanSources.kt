package com.dradaza.tv.ui

import android.content.Context
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store
import kotlinx.coroutines.CoroutineScope

/** Scans the first episode of a season and caches all found sources; any failure is ignored. */
internal class SaveSeasonScanSources(
    val id: Int,
    val type: String,
    val s0: Int,
    val ctx: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            val results = Api.scanCached(id, type, s0, 1)
            // The scan and the key both use season s0, episode 1, so the saved entry matches the
            // scan that produced it.
            Store.saveScan(ctx, Store.scanKey(id, type, s0, 1), results.flatMap { it.sources })
        }
    }
}
