package com.ixsaro.tickets.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index rule as ItemKeyAt, but it applies contentType instead of key.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
