/*
 * Turns a store id into its display label; blank ids get a fixed head-office text.
 */
package com.ixsaro.tickets.ui

import com.ixsaro.tickets.data.AccountLink

private class NewTicketStoreLabel(
    private val link: AccountLink,
) : (String) -> String {
    override fun invoke(id: String) =
        if (id.isBlank()) {
            "Head office / not store-specific"
        } else {
            // An id matching no store yields an empty label.
            link.stores.firstOrNull { it.id == id }?.label.orEmpty()
        }
}
