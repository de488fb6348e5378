/*
 * Holds a store's contact details and builds the label used to name the store.
 */
package com.ixsaro.tickets.data

data class StoreInfo(
    val id: String = java.util.UUID.randomUUID().toString().take(8),
    val name: String = "",
    val town: String = "",
    val address: String = "",
    val contactName: String = "",
    val phone: String = "",
    val email: String = ""
) {
    /**
     * A blank town gives just the name, so town "North" with name "Main" yields "North – Main".
     */
    val label: String get() = if (town.isBlank()) name else "$town – $name"
}
