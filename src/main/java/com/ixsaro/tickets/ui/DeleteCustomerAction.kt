package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState
import com.ixsaro.tickets.data.Customer
import com.ixsaro.tickets.data.Repo

/** From CustomersScreen — deletes the customer, then leaves edit mode. */
internal class DeleteCustomerAction(
    private val c: Customer,
    private val editing: MutableState<Customer?>,
) : () -> Unit {
    override fun invoke() {
        // Deletes by id alone; edit mode is cleared only if deleteCustomer returns normally.
        Repo.deleteCustomer(c.id)
        editing.value = null
    }
}
