/*
 * Derives a content type for a list position by passing that position's item to contentType.
 */
package com.dradaza.tv.ui

private class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
