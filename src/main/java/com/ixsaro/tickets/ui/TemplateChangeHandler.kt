package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

/** From NotifySettingsScreen — writes the template field. */
internal class TemplateChangeHandler(private val template: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        // Stores the text exactly as typed; no trimming or checking happens here.
        template.value = v
    }
}
