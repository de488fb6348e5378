package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

/** From NotifySettingsScreen — writes the recipient-email field. */
internal class ToEmailChangeHandler(private val toEmail: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        // Stores the text exactly as typed; no trimming or checking happens here.
        toEmail.value = v
    }
}
