/*
 * Turns a key function of index and item into one taking only a list index.
 */
package com.dradaza.tv.ui

private class IndexedItemKeyAt(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
