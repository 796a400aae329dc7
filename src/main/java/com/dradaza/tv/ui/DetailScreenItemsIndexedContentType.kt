package com.dradaza.tv.ui

/** itemsIndexed `contentType`: reads the item and reports no content type. */
class DetailScreenItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? { items[i]; return null } }
