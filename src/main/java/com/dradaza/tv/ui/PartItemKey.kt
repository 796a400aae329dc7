/*
 * Adapts an (index, part) key function into an index-only key lookup.
 */
package com.dradaza.tv.ui

class PartItemKey(
    private val key: (Int, SeasonPart) -> Any,
    private val items: List<SeasonPart>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key.invoke(index, items.get(index))
}
