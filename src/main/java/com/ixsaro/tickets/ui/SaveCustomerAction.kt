/*
 * Builds a new `Customer` from the four edited text states, reusing the id of `c`, hands it to
 * `Repo.saveCustomer`, then clears `editing`.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState
import com.ixsaro.tickets.data.Customer
import com.ixsaro.tickets.data.Repo

/** From CustomersScreen — saves the edited customer, then leaves edit mode. */
internal class SaveCustomerAction(
    private val c: Customer,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val address: MutableState<String>,
    private val editing: MutableState<Customer?>,
) : () -> Unit {
    /**
     * Each field is trimmed first, so "  Ann " is saved as "Ann", and an all-blank field is saved
     * as "".
     */
    override fun invoke() {
        Repo.saveCustomer(
            Customer(
                c.id, name.value.trim(), phone.value.trim(),
                email.value.trim(), address.value.trim()
            )
        )
        editing.value = null
    }
}
