package com.ixsaro.tickets.ui

/** Default item key: none. */
private object ItemKeyDefault : (Any?) -> Any? {
    /**
     * Every item gets a null key, so Compose keys items by position.
     */
    override fun invoke(item: Any?): Any? = null
}
