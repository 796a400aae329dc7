package com.dradaza.tv.ui

private class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws for an i outside items. The key sees both the index and the element.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
