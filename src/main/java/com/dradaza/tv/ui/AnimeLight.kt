package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** AniList "light" list; falls back to popular animated comedy TV and movies when it is empty. */
private suspend fun animeLight(): List<Api.Title> {
    val v = Api.anilist("light")
    // The fallback runs only when AniList returns nothing; both queries use identical genre
    // filters.
    if (v.isNotEmpty()) return v
    return HomeData.merge(
        Api.disc("tv", "sort_by=popularity.desc&with_genres=16,35"),
        Api.disc("movie", "sort_by=popularity.desc&with_genres=16,35"),
    )
}
