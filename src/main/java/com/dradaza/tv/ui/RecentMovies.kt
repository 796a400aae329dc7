package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** Titles from the "now" BMS list released in the last 21 days, falling back to popular recent movie releases in India. Only page 1 has entries. */
suspend fun recentMovies(page: Int): List<Api.Title> {
    // Both sources yield only one page; later pages come back empty, which ends paging.
    if (page > 1) return emptyList()
    val from = HomeData.iso(-21)
    val to = HomeData.iso(0)
    val list = Api.bms("now")
        .filter { it.releaseDate != null && it.releaseDate!! >= from && it.releaseDate!! <= to }
        .sortedByDescending { it.releaseDate }
    // The fallback runs only when no dated BMS title falls inside the window.
    if (list.isNotEmpty()) return list
    return Api.disc("movie",
        "sort_by=popularity.desc&region=IN&with_release_type=2|3&" +
        "release_date.gte=$from&release_date.lte=$to&vote_count.gte=5&page=1")
}
