package com.dradaza.tv.data

import kotlin.comparisons.compareValues

/** Sorts pairs by their second value, highest first. */
internal class PairSecondDescendingComparator : Comparator<Pair<*, Int>> {
    /**
     * Comparing b to a reverses order; equal values return 0.
     */
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = compareValues(b.second, a.second)
}
