/*
 * Gives null as content type for every index, after indexing items.
 */
package com.dradaza.tv.ui

private class ItemContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
