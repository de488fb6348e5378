/*
 * Renders a chip whose selected look mirrors the shared reply-only state. Each click flips that
 * state.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The "Needs reply" chip: toggles the reply-only filter. */
internal class ReplyOnlyChip(
    private val replyOnly: MutableState<Boolean>,
) {
    @ExperimentalMaterial3Api
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading replyOnly.value during composition subscribes this chip. A reset from true to
        // false elsewhere redraws it as unselected.
        FilterChip(selected = replyOnly.value, onClick = { replyOnly.value = !replyOnly.value }, label = { Text("Needs reply") })
    }
}
