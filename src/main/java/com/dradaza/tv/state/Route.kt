package com.dradaza.tv.state

import com.dradaza.tv.data.Api

/**
 * Screens the app can navigate to; objects and data classes compare by value.
 */
sealed class Route {
    data object Home : Route()
    data object LiveTv : Route()
    data class Detail(val id: Int, val type: String) : Route()
    data class Library(val section: String) : Route()
    data object Search : Route()
    data object Filter : Route()
    data class RowList(val id: String, val title: String) : Route()
    /**
     * initial is an index into sources; the default 0 starts on the first source. channelUrl names the
     * live channel whose streams these are: a stream picked in the menu is remembered under it.
     */
    data class Player(
        val title: String,
        val sources: List<Api.StreamSource>,
        val initial: Int = 0,
        val movie: Boolean = false,
        val poster: String? = null,
        val scanKey: String? = null,
        val category: String = "",
        val tmdbId: Int = 0,
        val type: String = "movie",
        val season: Int? = null,
        val episode: Int? = null,
        val channelUrl: String? = null,
    ) : Route()
}
