/*
 * Looks up the content type for the string at a list index.
 */
package com.dradaza.tv.ui

class ItemContentTypeLookup(
    private val contentType: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
