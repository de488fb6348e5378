/*
 * Draws the header of an order's time tab as one lazy-list item: total minutes logged, then either
 * the running timer with a stop button, or buttons to start a timer or open the time dialog.
 * Whether a timer runs comes from timerStart, elapsed time from the shared now state, and both
 * dialog paths write a minutes and flag pair into the shared dialog state.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixsaro.tickets.data.Internal
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.fmtMinutes

internal class TimeTabItem(
    private val total: Long,
    private val timerStart: Long,
    private val internalData: Internal?,
    private val now: MutableLongState,
    private val dialog: MutableState<Pair<Long, Boolean>?>,
    private val order: Order,
    private val data: AppData,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(12.dp))
        Text("⏱ Time spent: ${fmtMinutes(total)}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text("Only Contoso sees this – never the customer.", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        // A timerStart of zero or less means no timer is running; a positive value is read as a
        // start time in milliseconds.
        if (timerStart > 0) {
            // Whole minutes, rounded down: 5 min 59 s after the start gives 5, and StopTimerClick
            // would prefill 6; a now value behind timerStart gives 0, not a negative number.
            val elapsed = ((now.longValue - timerStart) / 60000).coerceAtLeast(0)
            Text("● ${internalData?.timerBy ?: ""} is working on it – ${fmtMinutes(elapsed)}",
                color = Color(0xFFC62828), fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // Remembered per timerStart, so a new start time builds a fresh handler instead of
            // reusing one holding the old start.
            Button(
                onClick = remember(timerStart) { StopTimerClick(timerStart, dialog) },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
            ) { Text("⏹ Stop timer") }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Not remembered, so this handler is rebuilt on every recomposition.
                Button(onClick = StartTimerForOrderClick(order, data)) { Text("▶ Start timer") }
                // Opens the time dialog with no minutes pre-filled.
                OutlinedButton(
                    onClick = remember { AddTimeClick(dialog) },
                ) { Text("Clear") }
            }
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider()
    }
}
