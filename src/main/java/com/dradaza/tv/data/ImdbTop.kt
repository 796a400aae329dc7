package com.dradaza.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun imdbTop(limit: Int, offset: Int): List<Api.Title> = withContext(Dispatchers.IO) {
    // A failed request or a missing items array gives an empty list.
    val json = Api.getJson("https://media-proxy.example/catalog/imdb?limit=$limit&offset=$offset")
        ?: return@withContext emptyList()
    val arr = json.optJSONArray("items") ?: return@withContext emptyList()
    (0 until arr.length()).mapNotNull { i ->
        val o = arr.getJSONObject(i)
        // A tmdbId of 0 or absent counts as missing, so that entry is skipped.
        val tmdbId = o.optInt("tmdbId", 0)
        // Blank images become null, and a rating of 0.0 becomes null while 7.8 is kept.
        if (tmdbId == 0) null else Api.Title(
            tmdbId,
            o.optString("type", "movie"),
            o.optString("title"),
            o.optString("year"),
            "",
            o.optString("poster").ifBlank { null },
            o.optString("backdrop").ifBlank { null },
            emptyList(),
            null,
            o.optDouble("rating", 0.0).takeIf { it > 0 },
            null
        )
    }
}
