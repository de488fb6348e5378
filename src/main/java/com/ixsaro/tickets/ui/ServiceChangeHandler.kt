package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

/** From NotifySettingsScreen — writes the service field. */
internal class ServiceChangeHandler(private val service: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        // Stores the text exactly as typed; no trimming or checking happens here.
        service.value = v
    }
}
