package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

// The page on which the 7-day query first came back empty; 0 while it has not.
private var bollyFreshEnd = 0

/** Bollywood row: the Bollywood genre list on page 1 when it has titles,
 *  else Hindi releases of the past 7 days by popularity, and when those
 *  run out, Hindi releases since the start of the year. */
suspend fun allBollywood(page: Int): List<Api.Title> {
    if (page == 1) bollyFreshEnd = 0
    // The genre list is tried only on page 1; later pages always come from the discover queries.
    if (page == 1) Api.mm("/genre/bollywood-movies").takeIf { it.isNotEmpty() }?.let { return it }
    val fresh = Api.disc(
        "movie", "sort_by=popularity.desc&with_original_language=hi" +
            "&primary_release_date.gte=${HomeData.iso(-7)}" +
            "&primary_release_date.lte=${HomeData.iso(0)}&page=$page"
    )
    if (fresh.isNotEmpty()) return fresh
    // Reached only when the 7-day query is empty for this page; the year-to-date list starts at its
    // page 1 on the first such page.
    if (bollyFreshEnd == 0) bollyFreshEnd = page
    return Api.disc(
        "movie", "sort_by=popularity.desc&with_original_language=hi" +
            "&primary_release_date.gte=${HomeData.yearStart}" +
            "&primary_release_date.lte=${HomeData.iso(0)}&page=${page - bollyFreshEnd + 1}"
    )
}
