package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

/** From CustomersScreen — writes the address field. */
internal class AddressChangeHandler(private val address: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        // Stores the raw text untrimmed; SaveCustomerAction trims it on save.
        address.value = v
    }
}
