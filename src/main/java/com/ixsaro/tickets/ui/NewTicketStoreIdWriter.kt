/*
 * Acts as a string callback that stores each store id into its Compose state.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

private class NewTicketStoreIdWriter(
    private val storeIdState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(storeId: String) {
        storeIdState.value = storeId
    }
}
