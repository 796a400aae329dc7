package com.dradaza.tv.ui

/**
 * Every valid index maps to the null content type.
 */
private class IndexedDefaultContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Reads the element only to keep the index bounds check.
        items[index]
        return null
    }
}
