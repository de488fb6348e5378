package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

/** From CustomersScreen — writes the email field. */
internal class EmailChangeHandler(private val email: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        // Stores the raw text untrimmed; SaveCustomerAction trims it on save.
        email.value = v
    }
}
