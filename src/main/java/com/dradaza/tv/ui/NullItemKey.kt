/*
 * Key function that returns null for every item it is given.
 */
package com.dradaza.tv.ui

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
