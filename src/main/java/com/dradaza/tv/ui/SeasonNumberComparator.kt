package com.dradaza.tv.ui

import com.dradaza.tv.data.Api
import kotlin.comparisons.compareValues

// Orders seasons by number, highest first
class SeasonNumberComparator : Comparator<Api.Season> {
    /**
     * The arguments are swapped to sort in descending order, for example 1, 3, 2 becomes 3, 2, 1.
     */
    override fun compare(a: Api.Season, b: Api.Season): Int = compareValues(b.number, a.number)
}
