package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

/** Writes the given text into the Findings field, capped at 3000 characters. */
internal class FindingsCapture(private val findings: MutableState<String>) : (String) -> Unit {
    /**
     * Keeps only the first 3000 characters, so 3500 characters become 3000.
     */
    override fun invoke(text: String) { findings.value = text.take(3000) }
}
