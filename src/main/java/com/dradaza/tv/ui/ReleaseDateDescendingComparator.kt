package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

// Breaks ties of the wrapped comparator by release date, newest first; a missing date counts as "".
class ReleaseDateDescendingComparator(private val comparator: Comparator<Api.Title>) : Comparator<Api.Title> {

    override fun compare(a: Api.Title, b: Api.Title): Int {
        val compare = comparator.compare(a, b)
        return if (compare == 0) {
            val releaseDate = b.releaseDate ?: ""
            // Arguments are swapped (b first) for descending order; a missing date, as "", sorts
            // after any non-empty one.
            compareValues(releaseDate, a.releaseDate ?: "")
        } else {
            compare
        }
    }
}
