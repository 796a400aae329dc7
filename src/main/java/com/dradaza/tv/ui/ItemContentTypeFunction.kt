/*
 * Adapts a per-item content-type lambda into the index-based form by reading items[index].
 */
package com.dradaza.tv.ui

@Suppress("UNCHECKED_CAST")
private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
