package com.dradaza.tv.ui

/** itemsIndexed `key`: applies the caller's key function to the index and its item. */
class DetailScreenItemsIndexedKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int) = key(i, items[i]) }
