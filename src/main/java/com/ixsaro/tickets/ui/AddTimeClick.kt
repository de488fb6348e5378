package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class ClearDialogClick(
    private val dialog: MutableState<Pair<Long, Boolean>?>,
) : () -> Unit {
    /**
     * Resets to zero minutes and false, the reverse of StartTimerClick's open state.
     */
    override fun invoke() { dialog.value = 0L to false }
}
