package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** Latest Punjabi = movies released up to today, newest release first. */
suspend fun allPunjabi(page: Int): List<Api.Title> =
    Api.disc("movie", "sort_by=primary_release_date.desc" +
        "&with_original_language=pa" +
        "&primary_release_date.lte=${HomeData.iso(0)}&page=$page")
