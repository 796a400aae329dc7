package com.dradaza.tv.data

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Non-blank trailer keys for a title from the proxy's trailer search; empty on any failure. */
suspend fun youtubeTrailer(title: String, year: String): List<String> = withContext(Dispatchers.IO) {
    runCatching {
        // Encoding keeps spaces and symbols in the title inside the single q parameter.
        val q = URLEncoder.encode("$title $year trailer", "UTF-8")
        val js = Api.getJson("https://media-proxy.example/s/trailer?q=$q")
        // A null response or a missing keys array yields an empty list instead of an exception.
        val arr = js?.optJSONArray("keys") ?: return@runCatching emptyList<String>()
        (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }.getOrDefault(emptyList())
}
