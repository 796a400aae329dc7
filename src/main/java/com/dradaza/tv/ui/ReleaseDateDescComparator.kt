package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** Newest releaseDate first (ISO strings compare lexicographically); a missing date counts as "". */
internal class ReleaseDateDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // b is compared against a for descending order; a non-Api.Title throws ClassCastException.
        val bd = ((b as Api.Title).releaseDate ?: "")
        val ad = ((a as Api.Title).releaseDate ?: "")
        return compareValues(bd, ad)
    }
}
