package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** English-language TV series on Indian OTT providers that premiered in the last 90 days, most popular first. */
suspend fun popularIndianTv(page: Int): List<Api.Title> {
    // The premiere window runs from 90 days ago through today, both inclusive; the page passes
    // straight through.
    val pairs = "sort_by=popularity.desc&with_original_language=en&watch_region=IN" +
        "&with_watch_providers=${HomeData.OTT_IN}" +
        "&first_air_date.gte=${HomeData.iso(-90)}&first_air_date.lte=${HomeData.iso(0)}" +
        "&page=$page"
    return Api.disc("tv", pairs)
}
