package com.dradaza.tv.data

import android.net.Uri
import org.json.JSONObject

// Catalog titles for [want]; the language is the first one listed for each title.
internal suspend fun bms(want: String): List<Api.Title> {
    // want is URL-encoded; the city is always mumbai.
    val obj = Api.getJson("https://gateway.example/catalog/bms?want=${Uri.encode(want)}&city=mumbai") as? JSONObject ?: return emptyList()
    val arr = obj.optJSONArray("items") ?: return emptyList()
    val out = mutableListOf<Api.Title>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        val tmdbId = o.optInt("tmdbId", 0)
        // Entries without a usable TMDB id (0) are skipped.
        if (tmdbId == 0) continue
        // language stays null when the array is missing or empty.
        val langs = o.optJSONArray("languages")
        out.add(
            Api.Title(
                tmdbId = tmdbId,
                type = o.optString("type", "movie"),
                title = o.optString("title"),
                year = o.optString("year"),
                overview = o.optString("overview"),
                poster = o.optString("poster").ifBlank { null },
                backdrop = o.optString("backdrop").ifBlank { null },
                language = langs?.takeIf { it.length() > 0 }?.optString(0),
                releaseDate = o.optString("releaseDate").ifBlank { null },
            ),
        )
    }
    return out
}
