package com.dradaza.tv.data

import org.json.JSONObject

// AniList titles of the given [kind] from the catalog proxy; entries without a TMDB id are skipped.
internal suspend fun anilist(kind: String): List<Api.Title> {
    // Any result that is not a JSON object gives an empty list.
    val obj = Api.getJson("https://gateway.example/catalog/anilist?kind=$kind") as? JSONObject ?: return emptyList()
    val arr = obj.optJSONArray("items") ?: return emptyList()
    val out = mutableListOf<Api.Title>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // optInt yields 0 when the id is missing or not numeric, and such entries are dropped.
        val tmdbId = o.optInt("tmdbId", 0)
        if (tmdbId == 0) continue
        // Blank images become null, and a rating of 0 or less becomes null.
        out.add(
            Api.Title(
                tmdbId = tmdbId,
                type = o.optString("type", "tv"),
                title = o.optString("title"),
                year = o.optString("year"),
                overview = o.optString("overview"),
                poster = o.optString("poster").ifBlank { null },
                backdrop = o.optString("backdrop").ifBlank { null },
                voteAvg = o.optDouble("rating", 0.0).takeIf { it > 0 },
            ),
        )
    }
    return out
}
