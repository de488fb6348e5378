/*
 * Key function that returns null for every item, whatever it is.
 */
package com.ixsaro.tickets.ui

private data object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
