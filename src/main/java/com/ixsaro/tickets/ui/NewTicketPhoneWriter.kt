/*
 * Writes each phone string it receives into a shared Compose state holder.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

private class NewTicketPhoneWriter(
    private val phoneState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(phone: String) {
        phoneState.value = phone
    }
}
