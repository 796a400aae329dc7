/*
 * Builds a grid key from both the index and the item at that index.
 */
package com.dradaza.tv.ui

private class IndexedGridKey(
    val key: (Int, Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(index, items[index])
}
