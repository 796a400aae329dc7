package com.dradaza.tv.data

import kotlin.comparisons.compareValues

/** Falls back to the play rank of the stream source when the base comparator ties. */
internal class SportsStreamsThenByRank<T>(private val base: Comparator<Pair<T, Api.StreamSource>>) :
    Comparator<Pair<T, Api.StreamSource>> {
    override fun compare(a: Pair<T, Api.StreamSource>, b: Pair<T, Api.StreamSource>): Int {
        var r = base.compare(a, b)
        // Ties go to the lower play rank first.
        if (r == 0) r = compareValues(Api.playRank(a.second), Api.playRank(b.second))
        return r
    }
}
