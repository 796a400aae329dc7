/*
 * Turns a grid index into a key by applying key to items[index].
 */
package com.dradaza.tv.ui

private class GridItemKey(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
