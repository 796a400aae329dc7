/*
 * Adapts a key function taking an index and an item into a lookup by index alone.
 */
package com.dradaza.tv.ui

class ItemsIndexedKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
