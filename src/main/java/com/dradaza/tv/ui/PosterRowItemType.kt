package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

internal class PosterRowItemType(
    private val items: List<Api.Title>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        // Every item has the same content type.
        @Suppress("UNUSED_EXPRESSION") items[idx]
        // Null puts every item under one content type, though items[idx] still throws on a bad
        // index.
        return null
    }
}
