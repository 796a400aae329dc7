package com.dradaza.tv.data

import android.content.Context
import com.dradaza.tv.state.Store

// Similar titles for a TMDB title, memoized in memory and persisted through Store.
suspend fun similar(type: String, id: Int, limit: Int, ctx: Context): List<Api.Title> {
    // The memo key keeps the raw type, while any type other than "tv" is fetched as a movie.
    val key = "$type:$id"
    Api.similarMemo[key]?.let { return it }
    // Persistent cross-launch cache: reopening a title skips the network.
    runCatching { Store.get(ctx, "sim:$key") }.getOrDefault(emptyList()).takeIf { it.isNotEmpty() }?.let {
        Api.similarMemo[key] = it
        return it
    }
    val mt = if (type == "tv") "tv" else "movie"
    val seen = LinkedHashMap<Int, Api.Title>()
    // Recommendations are read before similar, so putIfAbsent keeps the recommendations entry when
    // an id appears in both.
    for (kind in listOf("recommendations", "similar")) {
        val url = "https://media-proxy.example/tmdb/$mt/$id/$kind?language=en-US&page=1"
        val json = Api.getJson(url) ?: continue
        val arr = json.optJSONArray("results") ?: continue
        for (i in 0 until arr.length()) {
            val t = Api.parseTitle(arr.getJSONObject(i), mt)
            // Skip the title itself and entries without a poster.
            if (t.id != id && t.poster != null) seen.putIfAbsent(t.id, t)
        }
    }
    val out = seen.values.take(limit)
    // An empty result is not cached, so the next call tries the network again.
    if (out.isNotEmpty()) {
        Api.similarMemo[key] = out
        runCatching { Store.saveList(ctx, "sim:$key", out) }
    }
    return out
}
