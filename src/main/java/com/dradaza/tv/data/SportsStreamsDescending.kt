/*
 * Orders pairs by their first value, largest first, ignoring the second.
 */
package com.dradaza.tv.data

import kotlin.comparisons.compareValues

internal class SportsStreamsDescending<T : Comparable<T>, U> : Comparator<Pair<T, U>> {
    override fun compare(a: Pair<T, U>, b: Pair<T, U>): Int = compareValues(b.first, a.first)
}
