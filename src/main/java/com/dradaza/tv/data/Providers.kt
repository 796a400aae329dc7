package com.dradaza.tv.data

import com.dradaza.tv.data.Api.getJson
import com.dradaza.tv.data.Api.providerMemo

/** "Where to Watch" — streaming providers for a title via TMDB watch/providers
 *  (proxied). Returns up to 6 deduped provider names for region IN, flatrate-first. */
internal suspend fun fetchProviders(type: String, tmdbId: Int): List<String> {
    val cKey = "$type:$tmdbId"
    // An empty list from an earlier lookup is also memoized, but failed requests and a missing IN
    // region are not, so those are retried.
    providerMemo[cKey]?.let { return it }
    val seg = if (type == "tv") "tv" else "movie"
    val obj = getJson("https://media-proxy.example/tmdb/$seg/$tmdbId/watch/providers") ?: return emptyList()
    val region = obj.optJSONObject("results")?.optJSONObject("IN") ?: return emptyList()
    val names = mutableListOf<String>()
    // This order sets priority, since distinct keeps the first occurrence: a provider under both
    // flatrate and rent takes its flatrate place.
    for (key in listOf("flatrate", "free", "ads", "rent", "buy")) {
        region.optJSONArray(key)?.let { arr ->
            for (i in 0 until arr.length()) {
                val n = arr.getJSONObject(i).optString("provider_name")
                if (n.isNotBlank()) names += n
            }
        }
    }
    // For example, [A, B, A, C, D, E, F, G] becomes [A, B, C, D, E, F].
    val out = names.distinct().take(6)
    providerMemo[cKey] = out
    return out
}
