/*
 * Renders a chip whose selected look mirrors the shared overdue-only state. Each click flips that
 * state.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The "Overdue" chip: toggles the overdue-only filter. */
internal class OverdueChip(
    private val overdueOnly: MutableState<Boolean>,
) {
    @ExperimentalMaterial3Api
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading overdueOnly.value during composition subscribes this chip. A reset from true to
        // false elsewhere redraws it as unselected.
        FilterChip(selected = overdueOnly.value, onClick = { overdueOnly.value = !overdueOnly.value }, label = { Text("Overdue") })
    }
}
