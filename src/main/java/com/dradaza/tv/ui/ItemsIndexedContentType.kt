package com.dradaza.tv.ui

// Every item has the same (null) content type; the index is still checked against the list.
class ItemsIndexedContentType(private val items: List<*>) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        // Throws for an out-of-range index, like ItemsIndexedKey.
        items[i]
        return null
    }
}
