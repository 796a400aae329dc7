/*
 * Derives a key for a list position by applying key to that position's item.
 */
package com.dradaza.tv.ui

private class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
