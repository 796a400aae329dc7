package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** AniList trending titles; when none come back, popular animated TV and movies merged. The page is ignored. */
suspend fun trendingMerged(@Suppress("UNUSED_PARAMETER") page: Int): List<Api.Title> {
    val al = Api.anilist("trending")
    if (al.isNotEmpty()) return al
    // Runs only when AniList returns nothing; neither request names a page, so the page argument
    // never matters.
    return HomeData.merge(
        Api.disc("tv", "sort_by=popularity.desc&with_genres=16&watch_region=IN"),
        Api.disc("movie", "sort_by=popularity.desc&with_genres=16&watch_region=IN"))
}
