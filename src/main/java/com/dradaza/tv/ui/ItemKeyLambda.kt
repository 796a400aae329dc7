package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

class ItemKeyLambda(
    private val key: (Int, Api.Title) -> Any,
    private val items: List<Api.Title>,
) : (Int) -> Any {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
