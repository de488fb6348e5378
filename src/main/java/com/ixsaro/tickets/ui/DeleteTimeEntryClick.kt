/*
 * Click handler that puts its time entry into shared state as the one pending deletion.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState
import com.ixsaro.tickets.data.TimeEntry

internal class DeleteTimeEntryClick(
    private val entry: TimeEntry,
    private val deleting: MutableState<TimeEntry?>,
) : () -> Unit {
    override fun invoke() { deleting.value = entry }
}
