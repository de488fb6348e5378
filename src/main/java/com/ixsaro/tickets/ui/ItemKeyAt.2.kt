package com.ixsaro.tickets.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list access throws before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
