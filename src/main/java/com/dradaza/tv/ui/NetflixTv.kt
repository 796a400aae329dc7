package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** Netflix TV series, by page. */
suspend fun netflixTv(page: Int): List<Api.Title> = Api.ott("netflix", "tv", page)
