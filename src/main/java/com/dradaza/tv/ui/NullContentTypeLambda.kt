/*
 * Content-type function that gives null for every item.
 */
package com.dradaza.tv.ui

private object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
