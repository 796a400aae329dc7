package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** Full Upcoming grid: releases of the next ~6 months only (nothing older),
 *  with Hindi releases first and English after them, each section ordered
 *  by release date. The bms "upcoming" list is used instead when it has titles. */
suspend fun allUpcomingPage(page: Int): List<Api.Title> {
    if (page > 1) return emptyList()    // one full grid page only
    val bms = Api.bms("upcoming")
    if (bms.isNotEmpty()) return bms
    // Offsets 1 and 180 bound the ~6-month window; starting at 1 instead of 0 leaves out titles
    // released today.
    val range = "gte=${HomeData.iso(1)}&lte=${HomeData.iso(180)}"
    val hiMovies = Api.disc(
        "movie", "sort_by=primary_release_date.asc&region=IN&with_original_language=hi" +
            "&with_release_type=2|3|4&primary_release_date.$range&page=1"
    )
    val hiTv = Api.disc("tv", "sort_by=first_air_date.asc&with_original_language=hi&first_air_date.$range&page=1")
    // A missing releaseDate becomes a placeholder that sorts after any yyyy-MM-dd string, so
    // undated titles go last in their section.
    val hindi = HomeData.merge(hiMovies, hiTv).sortedBy { it.releaseDate ?: "9999-99-99" }
    val enMovies = Api.disc(
        "movie", "sort_by=primary_release_date.asc&with_original_language=en" +
            "&primary_release_date.$range&page=1"
    )
    val enTv = Api.disc("tv", "sort_by=first_air_date.asc&with_original_language=en&first_air_date.$range&page=1")
    val english = HomeData.merge(enMovies, enTv).sortedBy { it.releaseDate ?: "9999-99-99" }
    return hindi + english
}
