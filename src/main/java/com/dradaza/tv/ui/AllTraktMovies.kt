package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** Trakt movies full list, served as a single page. */
suspend fun allTraktMovies(page: Int): List<Api.Title> {
    // Any page other than 1, even 0 or negative, returns empty, so paging stops.
    if (page != 1) return emptyList()    // the Trakt list is one batch
    return Api.trakt("trending", "movies")
}
