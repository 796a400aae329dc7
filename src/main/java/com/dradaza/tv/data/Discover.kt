package com.dradaza.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun disc(kind: String, params: String): List<Api.Title> = withContext(Dispatchers.IO) {
    // A failed request gives an empty list, and titles without a poster are dropped.
    val json = Api.getJson("https://media-proxy.example/tmdb/discover/$kind?include_adult=false&$params")
    (json?.let { Api.results(it, kind) } ?: emptyList())
        .filter { it.poster != null }
}
