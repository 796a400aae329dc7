package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** Amazon Prime Video TV series, by page. */
suspend fun amazonPrimeTv(page: Int): List<Api.Title> = Api.ott("amazon-prime", "tv", page)
