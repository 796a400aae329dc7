package com.dradaza.tv.ui

import kotlin.jvm.internal.Lambda

class ItemsIndexedKey(private val key: (Int, Any?) -> Any, private val items: List<*>) : Lambda<Any?>(1), (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        // An index outside the list throws; the key gets both index and item.
        return key.invoke(i, items[i])
    }
}
