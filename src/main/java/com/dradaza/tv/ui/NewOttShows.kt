package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** TV shows first aired between iso(-30) and today, with a watch provider in region IN. */
private suspend fun newOttShows(page: Int): List<Api.Title> =
    Api.disc(
        "tv",
        "sort_by=popularity.desc&watch_region=IN&with_watch_providers=${HomeData.OTT_IN}" +
            "&first_air_date.gte=${HomeData.iso(-30)}&first_air_date.lte=${HomeData.iso(0)}&page=$page",
    )
