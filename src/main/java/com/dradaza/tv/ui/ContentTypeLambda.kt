package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

// Content type of each item; always null.
class ContentTypeLambda(
    private val items: List<Api.Title>,
) : (Int) -> Any? {
    /**
     * Reading items[index] makes an out-of-range index throw even though null is returned.
     */
    override fun invoke(index: Int): Any? { items[index]; return null }
}
