package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

// Opens the dialog pre-filled with the minutes the timer has been running,
// kept between 1 and 1440.
internal class StopTimerClick(
    private val timerStart: Long,
    private val dialog: MutableState<Pair<Long, Boolean>?>,
) : () -> Unit {
    /**
     * One is added so a started minute counts; 90000 ms gives 1 + 1 = 2.
     */
    override fun invoke() { dialog.value = ((System.currentTimeMillis() - timerStart) / 60000 + 1).coerceIn(1, 1440) to true }
}
