/*
 * Fetches a page of popular Api.APV movies in region IN since HomeData.yearStart, with at least
 * ten votes.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

private suspend fun discPrimeVideoMovies(page: Int): List<Api.Title> =
    Api.disc("movie", "sort_by=popularity.desc&watch_region=IN&with_watch_providers=" + Api.APV + "&primary_release_date.gte=" + HomeData.yearStart + "&vote_count.gte=10&page=$page")
