package com.ixsaro.tickets.data

/**
 * An account groups customer stores and the people linked to them.
 */
data class Account(
    val id: String = "",
    val name: String = "",
    val address: String = "",
    val notes: String = "",
    val stores: List<StoreInfo> = emptyList(),
    val people: List<AccountPerson> = emptyList(),
) {
    /**
     * Sorted afresh on every read: by town, then name, ignoring case, so "bath" comes before
     * "Cardiff".
     */
    val sortedStores: List<StoreInfo>
        get() = stores.sortedWith(
            compareBy<StoreInfo> { it.town.lowercase() }.thenBy { it.name.lowercase() },
        )
}
