package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** English movies released since the start of the year, by popularity.
 *  The vote_count floor keeps titles with almost no votes out. */
suspend fun allEnglishPopular(page: Int): List<Api.Title> =
    Api.disc("movie", "sort_by=popularity.desc&with_original_language=en" +
        "&primary_release_date.gte=${HomeData.yearStart}" +
        "&vote_count.gte=20&page=$page")
