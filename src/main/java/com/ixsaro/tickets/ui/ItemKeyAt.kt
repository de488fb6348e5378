package com.ixsaro.tickets.ui

/** Key of the item at the given index. */
internal class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Index must lie within items, or the list access throws before key runs; the key function
     * never returns null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
