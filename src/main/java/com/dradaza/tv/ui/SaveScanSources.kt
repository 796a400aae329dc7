package com.dradaza.tv.ui

import android.content.Context
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store
import kotlinx.coroutines.CoroutineScope

/** Scans a title and caches all found sources; any failure is ignored. */
internal class SaveScanSources(
    val id: Int,
    val type: String,
    val ctx: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            val results = Api.scanCached(id, type)
            // Null season and episode make this the title-level key. Sources from every result are
            // merged into one saved list.
            Store.saveScan(ctx, Store.scanKey(id, type, null, null), results.flatMap { it.sources })
        }
    }
}
