/*
 * Turns a grid index into its item's content type through contentType.
 */
package com.dradaza.tv.ui

private class GridContentTypeLookup(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
