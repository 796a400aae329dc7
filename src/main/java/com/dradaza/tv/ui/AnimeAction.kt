package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** AniList "action" list; falls back to popular animated action TV and movies when it is empty. */
private suspend fun animeAction(): List<Api.Title> {
    val v = Api.anilist("action")
    if (v.isNotEmpty()) return v
    // TV and movie queries use different second genre ids; both keep genre 16.
    return HomeData.merge(
        Api.disc("tv", "sort_by=popularity.desc&with_genres=16,10759"),
        Api.disc("movie", "sort_by=popularity.desc&with_genres=16,28"),
    )
}
