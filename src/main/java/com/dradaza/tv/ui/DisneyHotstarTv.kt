package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** Disney+ Hotstar TV series, by page. */
suspend fun disneyHotstarTv(page: Int): List<Api.Title> = Api.ott("disney-hotstar", "tv", page)
