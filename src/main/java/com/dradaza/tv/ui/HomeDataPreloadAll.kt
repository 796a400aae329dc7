package com.dradaza.tv.ui

import android.content.Context
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

// ── Preload all ─────────────────────────────────────────────────────────────

internal suspend fun CoroutineScope.preloadAllDefs(
    defs: List<HomeData.Def>,
    sem: Semaphore,
    ctx: Context
): List<List<Api.Title>> = defs.map { d ->
    async(Dispatchers.IO) { preloadRow(sem, ctx, d) }
}.awaitAll()
