/*
 * Fetches Trakt trending shows only for page 1; any other page number yields an empty list.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

private suspend fun traktShowsPage(page: Int): List<Api.Title> = if (page == 1) Api.trakt("trending", "shows") else emptyList()
