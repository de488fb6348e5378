package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

/** From NotifySettingsScreen — writes the key field. */
internal class KeyChangeHandler(private val key: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        // Stores the text exactly as typed; no trimming or checking happens here.
        key.value = v
    }
}
