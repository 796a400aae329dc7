package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** Hindi movies released before 2016 — regardless of OTT availability. Uses primary_release_date.lte=2015-12-31 and sorts by vote_average so classics rank first. */
private suspend fun discHindiMoviesBefore2016(page: Int): List<Api.Title> =
    Api.disc(
        "movie",
        "sort_by=vote_average.desc&with_original_language=hi&primary_release_date.lte=2015-12-31&vote_count.gte=250&page=$page"
    )
