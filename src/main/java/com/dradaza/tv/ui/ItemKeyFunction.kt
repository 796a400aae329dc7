/*
 * Turns an item-to-key lambda into an index-to-key lambda over the given list.
 */
package com.dradaza.tv.ui

@Suppress("UNCHECKED_CAST")
private class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
