package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

/** From CustomersScreen — writes the name field. */
internal class NameChangeHandler(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        // Stores the raw text untrimmed; SaveCustomerAction trims it on save.
        name.value = v
    }
}
