package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

/** From NotifySettingsScreen — writes the topic field. */
internal class TopicChangeHandler(private val topic: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        // Stores the text exactly as typed; no trimming or checking happens here.
        topic.value = v
    }
}
