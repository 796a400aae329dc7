package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** AniList "popular" list; falls back to popular animated TV and movies when it is empty. */
private suspend fun animePopular(): List<Api.Title> {
    // Only an empty AniList result triggers the fallback; any non-empty list is returned as is.
    val v = Api.anilist("popular")
    if (v.isNotEmpty()) return v
    return HomeData.merge(
        Api.disc("tv", "sort_by=popularity.desc&with_genres=16&vote_count.gte=50"),
        Api.disc("movie", "sort_by=popularity.desc&with_genres=16&vote_count.gte=50"),
    )
}
