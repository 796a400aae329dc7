package com.dradaza.tv.ui

import android.content.Context

import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Preloads ONE row (its first page) while holding the shared semaphore,
 *  and memoizes the result under the row's id. */
suspend fun preloadRow(semaphore: Semaphore, context: Context, def: HomeData.Def): List<Api.Title> =
    semaphore.withPermit {
        // The permit spans the lookup, the page-1 load and the memo write, capping concurrent
        // preloads.
        Store.loadRowCached(context, def.id) { def.load(1) }.also { HomeData.memoPut(def.id, it) }
    }
