package com.dradaza.tv.ui

class PartItemType(
    private val items: List<SeasonPart>,
) : (Int) -> Any? {

    // All parts share the default content type
    override fun invoke(index: Int): Any? {
        // The lookup only enforces the index range, and its result is discarded.
        items.get(index)
        return null
    }
}
