/*
 * Orders titles by their release date strings, oldest first, and puts missing dates last.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

private class HomeDataAllSortComparator1 : Comparator<Api.Title> {
    override fun compare(a: Api.Title, b: Api.Title): Int =
        compareValues(a.releaseDate ?: "9999", b.releaseDate ?: "9999") // unknown dates sort last
}
