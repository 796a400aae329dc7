package com.dradaza.tv.ui

/**
 * An index outside items throws before null can be returned.
 */
class ItemsIndexedNoKey(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // items have no content type; the lookup only checks the index
        items[i]
        return null
    }
}
