/*
 * Shows the time log for one order and the dialogs to add or delete entries. Entries stream from
 * Repo, while logged minutes and the running timer's start come from data.internal. The header
 * item, the rows and the two dialogs share state holders: setting manualDlg or deletingTime to a
 * non-null value opens the matching dialog, and setting it to null closes it. Saving adds the time
 * through Repo, clears the timer when the time came from it, logs an action and shows a toast.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.TimeEntry
import com.ixsaro.tickets.data.fmtMinutes
import kotlinx.coroutines.delay

// ───────── TIME TAB ─────────

@Composable
fun TimeTab(o: Order, data: AppData) {
    // The flow is remembered per order id, so switching orders starts a new collection and
    // recomposition reuses the old one.
    val entries by remember(o.id) { Repo.timeFlow(o.id) }.collectAsState(initial = emptyList())
    val internal = data.internal[o.id]
    val loggedMinutes = internal?.timeMinutes ?: 0L
    // Zero means no timer is running. Missing internal data also yields zero minutes and no timer.
    val timerStart = internal?.timerStart ?: 0L

    // live elapsed while timer runs
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect is keyed on timerStart, so starting or stopping the timer cancels this loop and
    // relaunches it. While a timer runs, now refreshes every 15 seconds; otherwise the loop exits
    // at once.
    LaunchedEffect(timerStart) {
        while (timerStart > 0) { now.longValue = System.currentTimeMillis(); delay(15_000) }
    }

    // manual hour+minute dialog state
    val manualDlg = remember { mutableStateOf<Pair<Long, Boolean>?>(null) } // minutes, isFromTimer
    val deletingTime = remember { mutableStateOf<TimeEntry?>(null) }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The header gets the mutable now and manualDlg holders rather than values, so it can read
        // the ticking clock and open the dialog.
        item { with(TimeTabItem(loggedMinutes, timerStart, internal, now, manualDlg, o, data)) { invoke() } }

        if (entries.isEmpty()) item { Empty("⏱️", "No time logged yet.") }
        // Keying rows by entry id keeps row state attached to the right entry when the list
        // changes.
        items(entries, key = { it.id }) { t -> TimeRow(t, data, deletingTime) }

        item { Spacer(Modifier.height(32.dp)) }
    }

    if (manualDlg.value != null) {
        val (initial, isTimer) = manualDlg.value!!
        // Fields are keyed on initial, so a new prefill resets them. For example, 95 minutes
        // prefills hours "1" and minutes "35".
        val h = remember(initial) { mutableStateOf((initial / 60).toString()) }
        val m = remember(initial) { mutableStateOf((initial % 60).toString()) }
        val note = remember(initial) { mutableStateOf("") }
        // Blank or unparsable fields count as zero. Minutes are not capped at 59, so hours "1" and
        // minutes "90" give 150.
        val total = (h.value.toLongOrNull() ?: 0L) * 60 + (m.value.toLongOrNull() ?: 0L)
        // Saving requires a total from 1 minute to 24 hours. Empty fields give 0 and disable Add.
        val canSave = total in 1..1440

        AlertDialog(
            onDismissRequest = { manualDlg.value = null },
            title = { Text(if (isTimer) "Save time from timer" else "Add time spent") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (q in listOf(15L, 30L, 45L, 60L, 90L, 120L)) {
                            // Each preset overwrites both fields. For example, 90 sets hours to
                            // "1" and minutes to "30".
                            AssistChip(onClick = { h.value = (q / 60).toString(); m.value = (q % 60).toString() },
                                label = { Text(fmtMinutes(q)) })
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Input is reduced to digits, at most three for hours and two for minutes,
                        // so a total above 1440 is still possible and is caught by canSave.
                        OutlinedTextField(h.value, { h.value = it.filter { c -> c.isDigit() }.take(3) }, label = { Text("hours") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.weight(1f))
                        OutlinedTextField(m.value, { m.value = it.filter { c -> c.isDigit() }.take(2) }, label = { Text("minutes") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.weight(1f))
                    }
                    OutlinedTextField(note.value, { note.value = it }, label = { Text("What did you do? (optional)") }, modifier = Modifier.fillMaxWidth())
                    // Only the upper bound gets a message. A zero total just leaves Add disabled.
                    if (total > 24 * 60) Text("Max 24 hours per entry", color = MaterialTheme.colorScheme.error)
                    // Discarding clears the timer without logging any time.
                    if (isTimer) TextButton(onClick = { Repo.clearTimer(o.id); manualDlg.value = null }) { Text("Discard timer") }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    Repo.addTime(o.id, total, note.value, data.me); if (isTimer) Repo.clearTimer(o.id)
                    logRepAction(data, o.id, ActionEvent(type = "time", message = "Added time: ${fmtMinutes(total)}", meta = mapOf("minutes" to total)))
                    Toasts.show("Time added")
                    manualDlg.value = null
                }, enabled = canSave) { Text("Add") }
            },
            dismissButton = { TextButton({ manualDlg.value = null }) { Text("Cancel") } }
        )
    }

    // The entry is captured when the dialog opens. The confirm lambda deletes it, and the dismiss
    // lambda clears the selection.
    if (deletingTime.value != null) { val t = deletingTime.value!!
        ConfirmDialog("Delete time entry?", "Remove ${fmtMinutes(t.minutes)} by ${t.byName}?", "Delete",
            { Repo.deleteTime(o.id, t) }, { deletingTime.value = null })
    }
}
