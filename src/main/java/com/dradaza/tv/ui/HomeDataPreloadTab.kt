package com.dradaza.tv.ui

import android.content.Context
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// ── Tab preload ─────────────────────────────────────────────────────────────

internal suspend fun CoroutineScope.preloadTabDefs(
    defs: List<HomeData.Def>,
    sem: Semaphore,
    ctx: Context
): List<List<Api.Title>> = defs.map { d ->
    async(Dispatchers.IO) { sem.withPermit { Store.loadRowCached(ctx, d.id) { d.load(1) }
        .also { HomeData.memoPut(d.id, it) } } }
}.awaitAll()
