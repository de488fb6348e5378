package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

internal class AddTimeClick(
    private val dialog: MutableState<Pair<Long, Boolean>?>,
) : () -> Unit {
    /**
     * Opens the time dialog with zero minutes, not from the timer (StopTimerClick opens it from the timer).
     */
    override fun invoke() { dialog.value = 0L to false }
}
