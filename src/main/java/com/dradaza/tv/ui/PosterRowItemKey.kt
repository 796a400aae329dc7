/*
 * Turns a key function that takes index and title into an index-only key lookup for a lazy list.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

internal class PosterRowItemKey(
    private val key: ((Int, Api.Title) -> Any),
    private val items: List<Api.Title>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
