package com.dradaza.tv.data

suspend fun trakt(kind: String): List<Api.Title> {
    val o = Api.getJson("https://media-proxy.example/catalog/trakt?kind=$kind&limit=30") ?: return emptyList()
    val items = o.optJSONArray("items") ?: return emptyList()
    val out = mutableListOf<Api.Title>()
    for (i in 0 until items.length()) {
        val it = items.getJSONObject(i)
        // A missing tmdbId reads as 0, and such items are dropped.
        val tmdb = it.optInt("tmdbId", 0)
        // Blank poster or backdrop becomes null, and a rating of zero or below becomes null.
        if (tmdb != 0) out.add(Api.Title(
            tmdb, it.optString("type", "movie"), it.optString("title"),
            it.optString("year"), it.optString("overview"),
            it.optString("poster").ifBlank { null },
            it.optString("backdrop").ifBlank { null }, emptyList(),
            null, it.optDouble("rating", 0.0).takeIf { r -> r > 0 }, null,
        ))
    }
    return out
}
