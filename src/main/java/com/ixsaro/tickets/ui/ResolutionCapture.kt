package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

/** Writes the given text into the Resolution field, capped at 3000 characters. */
internal class ResolutionCapture(private val resolution: MutableState<String>) : (String) -> Unit {
    /**
     * Text of 3000 characters or fewer is stored unchanged. Longer text loses its tail.
     */
    override fun invoke(text: String) { resolution.value = text.take(3000) }
}
