package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

/** Orders titles by release date, oldest first. */
private class HomeDataAllSortComparator2 : Comparator<Api.Title> {
    /**
     * Two null dates compare equal, and so do a null and a literal "9999".
     */
    override fun compare(a: Api.Title, b: Api.Title): Int =
        compareValues(a.releaseDate ?: "9999", b.releaseDate ?: "9999") // unknown dates sort last
}
