/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.dradaza.tv.ui

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
