package com.ixsaro.tickets.data

/**
 * A link from a person to an account, with its access level and stores.
 */
data class AccountLink(
    val accountId: String = "",
    val accountName: String = "",
    val level: String = "STORE",
    val name: String = "",
    val storeIds: List<String> = emptyList(),
    val stores: List<StoreBrief> = emptyList(),
) {
    /**
     * Any level other than exactly "HEAD" counts as store-level, including the default "STORE".
     */
    val isHead: Boolean get() = level == "HEAD"

    /** True when a specific store has to be picked in this account. */
    val picksStore: Boolean
        get() = isHead || stores.size > 1

    /** "<account> – all stores", "<account> – <store>" for one store, otherwise "<account> – your N stores". */
    val heading: String
        get() = when {
            isHead -> "$accountName – all stores"
            // With no stores and not head, this falls through to "your 0 stores".
            stores.size == 1 -> "$accountName – ${stores[0].label}"
            else -> "$accountName – your ${stores.size} stores"
        }

    /**
     * Stores become plain id/label maps, so the result holds only strings, lists and maps.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "accountId" to accountId,
        "accountName" to accountName,
        "level" to level,
        "name" to name,
        "storeIds" to storeIds,
        "stores" to stores.map { mapOf("id" to it.id, "label" to it.label) },
    )
}
