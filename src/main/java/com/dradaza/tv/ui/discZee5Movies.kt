/*
 * Loads one page of popular IN-region movies for provider Api.ZEE5, released since
 * HomeData.yearStart.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/**
 * Only titles with at least ten votes are asked for; page goes into the query as given.
 */
private suspend fun discZee5Movies(page: Int): List<Api.Title> =
    Api.disc("movie", "sort_by=popularity.desc&watch_region=IN&with_watch_providers=" + Api.ZEE5 + "&primary_release_date.gte=" + HomeData.yearStart + "&vote_count.gte=10&page=$page")
