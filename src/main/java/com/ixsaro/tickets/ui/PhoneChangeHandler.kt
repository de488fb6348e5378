package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

/** From CustomersScreen — writes the phone field. */
internal class PhoneChangeHandler(private val phone: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        // Stores the raw text untrimmed; SaveCustomerAction trims it on save.
        phone.value = v
    }
}
