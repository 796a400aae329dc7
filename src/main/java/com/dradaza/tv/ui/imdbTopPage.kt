/*
 * Calls Api.imdbTop(60) only for page 1; any other page number yields an empty list.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

private suspend fun imdbTopPage(page: Int): List<Api.Title> = if (page == 1) Api.imdbTop(60).ifEmpty { emptyList() } else emptyList()
