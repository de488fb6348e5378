/*
 * Shows a pick-one dropdown anchored to a button. The only state is the open flag: the button sets
 * it, and a dismissal or a pick clears it before calling onPick, so the menu is already closed
 * when the caller reacts.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** A button reading [label]; tapping it lists [options] by [labelOf], and a pick closes the list and calls [onPick]. */
@Composable
fun <T> Picker(label: String, options: List<T>, labelOf: (T) -> String, onPick: (T) -> Unit) {
    // Remembered so the menu stays open across recompositions. It starts closed again whenever
    // Picker re-enters the composition.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) { Text(label) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // One item per option, in list order; an empty list opens an empty menu.
            options.forEach { o ->
                DropdownMenuItem(text = { Text(labelOf(o)) }, onClick = { open = false; onPick(o) })
            }
        }
    }
}
