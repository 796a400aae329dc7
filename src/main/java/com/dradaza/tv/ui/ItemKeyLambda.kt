/*
 * Turns a key function of index and item into one that takes only the index.
 */
package com.dradaza.tv.ui

class ItemKeyLambda<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
