package com.dradaza.tv.data

class MbStreamsComparator<T> : Comparator<Api.StreamSource> {
    override fun compare(a: Api.StreamSource, b: Api.StreamSource): Int {
        // Reading b before a swaps the order, so higher quality sorts first; unparseable values
        // count as 0.
        val qa = Api.digitsOf(b.quality).toIntOrNull() ?: 0
        val qb = Api.digitsOf(a.quality).toIntOrNull() ?: 0
        return compareValues(qa, qb)
    }
}
