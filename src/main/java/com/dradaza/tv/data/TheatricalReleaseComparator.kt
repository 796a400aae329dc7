package com.dradaza.tv.data

import kotlin.comparisons.compareValues

/** Newest first by release date; titles without one sort last. */
internal class TheatricalReleaseComparator : Comparator<Api.Title> {
    /**
     * Swapped arguments give descending order; a missing date compares lowest.
     */
    override fun compare(a: Api.Title, b: Api.Title): Int =
        compareValues(b.releaseDate ?: "", a.releaseDate ?: "")
}
