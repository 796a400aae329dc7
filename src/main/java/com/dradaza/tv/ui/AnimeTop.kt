package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** AniList "top" list; falls back to top-rated animated TV and movies up to 2019 when it is empty. */
private suspend fun animeTop(): List<Api.Title> {
    val v = Api.anilist("top")
    if (v.isNotEmpty()) return v
    // TV filters by first_air_date and movies by primary_release_date; both require at least 800
    // votes.
    return HomeData.merge(
        Api.disc("tv", "sort_by=vote_average.desc&with_genres=16&vote_count.gte=800&first_air_date.lte=2019-12-31"),
        Api.disc("movie", "sort_by=vote_average.desc&with_genres=16&vote_count.gte=800&primary_release_date.lte=2019-12-31"),
    )
}
