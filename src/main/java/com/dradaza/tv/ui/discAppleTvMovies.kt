/*
 * Fetches a page of popular Api.APPLETV movies in region IN since HomeData.yearStart, with at
 * least five votes.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

private suspend fun discAppleTvMovies(page: Int): List<Api.Title> =
    Api.disc("movie", "sort_by=popularity.desc&watch_region=IN&with_watch_providers=" + Api.APPLETV + "&primary_release_date.gte=" + HomeData.yearStart + "&vote_count.gte=5&page=$page")
