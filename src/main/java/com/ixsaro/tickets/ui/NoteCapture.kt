package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

/** Writes the given text into the Note field. */
internal class NoteCapture(private val note: MutableState<String>) : (String) -> Unit {
    /**
     * Unlike Findings and Resolution, the text is stored whole with no length cap.
     */
    override fun invoke(text: String) { note.value = text }
}
