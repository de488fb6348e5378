/*
 * Renders a chip that counts as selected only while the stage filter is null and both boolean
 * filters are false. Clicking it resets all three shared states together.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The "All" chip: selected when no filter is set; clicking it clears every filter. */
internal class AllFilterChip(
    private val stageFilter: MutableState<String?>,
    private val overdueOnly: MutableState<Boolean>,
    private val replyOnly: MutableState<Boolean>,
) {
    @ExperimentalMaterial3Api
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Selection is worked out from the three states on each recomposition rather than stored.
        // So if another writer sets overdueOnly to true, this chip shows as unselected.
        FilterChip(
            selected = stageFilter.value == null && !overdueOnly.value && !replyOnly.value,
            onClick = { stageFilter.value = null; overdueOnly.value = false; replyOnly.value = false },
            label = { Text("All") })
    }
}
