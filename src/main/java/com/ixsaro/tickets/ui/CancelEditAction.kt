package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState
import com.ixsaro.tickets.data.Customer

/** From CustomersScreen — leaves edit mode without saving. */
internal class CancelEditAction(private val editing: MutableState<Customer?>) : () -> Unit {
    override fun invoke() {
        // Field states keep their typed values; only the edit target is cleared.
        editing.value = null
    }
}
