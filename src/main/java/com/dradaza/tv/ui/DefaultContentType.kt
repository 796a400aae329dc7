/*
 * Maps any item to a null content type, ignoring the item.
 */
package com.dradaza.tv.ui

private object DefaultContentType : (Any?) -> Any? {
    override fun invoke(v: Any?): Any? = null
}
