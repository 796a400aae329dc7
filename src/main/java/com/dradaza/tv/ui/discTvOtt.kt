package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** Hindi TV shows on the HomeData.OTT_IN providers, first aired in the last 90 days. */
private suspend fun discTvOtt(page: Int): List<Api.Title> {
    val provs = HomeData.OTT_IN
    // Both bounds are recomputed on every page call, so the window moves with the clock.
    val since = HomeData.iso(-90); val today = HomeData.iso(0)
    return Api.disc("tv", "sort_by=popularity.desc&with_original_language=hi&watch_region=IN&with_watch_providers=$provs&first_air_date.gte=$since&first_air_date.lte=$today&page=$page")
}
