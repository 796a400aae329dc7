package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** SonyLIV TV series, by page. */
suspend fun sonyLivTv(page: Int): List<Api.Title> = Api.ott("sony-liv", "tv", page)
