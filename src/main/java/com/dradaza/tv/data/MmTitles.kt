package com.dradaza.tv.data

import android.net.Uri

// Catalog rows from the proxy's mm endpoint.
suspend fun loadMmTitles(path: String): List<Api.Title> {
    // Slashes in path are percent-encoded too, so it travels as one query value.
    val j = Api.getJson("https://tvbackend.example/catalog/mm?path=${Uri.encode(path)}") ?: return emptyList()
    val arr = j.optJSONArray("items") ?: return emptyList()
    val out = ArrayList<Api.Title>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // Rows without a non-zero tmdbId are dropped.
        val id = o.optInt("tmdbId", 0); if (id == 0) continue
        out.add(Api.Title(
            tmdbId = id,
            mediaType = o.optString("type", "movie"),
            name = o.optString("title"),
            year = o.optString("year"),
            overview = o.optString("overview"),
            posterUrl = o.optString("poster").takeIf { it.isNotBlank() },
            null,
            emptyList(),
            null,
            null,
            null,
        ))
    }
    return out
}
