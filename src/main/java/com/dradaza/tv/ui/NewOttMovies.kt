package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** Movies released digitally between iso(-30) and today, with a watch provider in region IN. */
private suspend fun newOttMovies(page: Int): List<Api.Title> =
    Api.disc(
        "movie",
        "sort_by=popularity.desc&watch_region=IN&with_watch_providers=${HomeData.OTT_IN}" +
            "&with_release_type=4&release_date.gte=${HomeData.iso(-30)}&release_date.lte=${HomeData.iso(0)}&page=$page",
    )
