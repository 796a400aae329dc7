package com.dradaza.tv.ui

private class IndexedGridContentType(
    val items: List<Any?>,
) : (Int) -> Any? {
    // Reads the item (bounds check) but reports no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        // Null for all indices puts every item in one content type.
        return null
    }
}
