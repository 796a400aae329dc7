package com.dradaza.tv.data

import android.net.Uri

// OTT provider rows from the proxy catalog.
suspend fun loadOttTitles(provider: String, kind: String, page: Int): List<Api.Title> {
    // Provider and kind are encoded; page is a plain integer.
    val j = Api.getJson("https://tvbackend.example/catalog/ott?p=${Uri.encode(provider)}&kind=${Uri.encode(kind)}&page=$page")
        ?: return emptyList()
    val arr = j.optJSONArray("items") ?: return emptyList()
    val out = ArrayList<Api.Title>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // Rows without a non-zero tmdbId are dropped.
        val id = o.optInt("tmdbId", 0); if (id == 0) continue
        out.add(Api.Title(
            tmdbId = id,
            mediaType = o.optString("type", kind),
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
