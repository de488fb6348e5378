package com.ixsaro.tickets.ui

/** Content type of the item at the given index. */
private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Content type comes from the item, so equal types share compositions.
     * Same index rule as ItemKeyAt, but it applies contentType instead of key.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
