package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** Provider rails — paged. */
private suspend fun discNetflixMovies(page: Int): List<Api.Title> =
    Api.disc("movie", "sort_by=popularity.desc&watch_region=IN&with_watch_providers=" + Api.NETFLIX + "&primary_release_date.gte=" + HomeData.yearStart + "&vote_count.gte=10&page=$page")
