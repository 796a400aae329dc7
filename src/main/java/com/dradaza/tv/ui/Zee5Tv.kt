package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** ZEE5 TV series, by page. */
suspend fun zee5Tv(page: Int): List<Api.Title> = Api.ott("zee-5", "tv", page)
