package com.dradaza.tv.data

import com.dradaza.tv.data.Api.CacheEntry
import com.dradaza.tv.data.Api.ProviderResult
import com.dradaza.tv.data.Api.scanCache

/**
 * Runs scan with fast and nocache off, storing each non-empty result under key with the current
 * time.
 */
internal suspend fun runScanCached(
    key: String, warm: Boolean, tmdbId: Int, tmdbType: String, season: Int?, episode: Int?
): List<ProviderResult> {
    AppLog.i("Scan", "start $key${if (warm) " (warm)" else ""}")
    val res = scan(tmdbId, tmdbType, season, episode, warm = warm)
    // Only non-empty scans are cached.
    if (res.isNotEmpty()) scanCache[key] = CacheEntry(System.currentTimeMillis(), res)
    return res
}
