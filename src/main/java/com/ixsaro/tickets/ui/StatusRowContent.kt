/*
 * Renders one editable stage row: a colour swatch, a name field, up and down move buttons and a
 * delete button. Every control edits the shared SnapshotStateList directly by the index i, so the
 * caller's list recomposes with the change. Colour picking and error display happen elsewhere;
 * this row only writes its index into colorFor or a message into problem, which the caller reads.
 * The inUse count appears in the label and blocks deletion.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixsaro.tickets.data.Stage

/** Card content for one editable status row in the stages list. */
@Composable
internal fun ColumnScope.StatusRowContent(
    s: Stage,
    i: Int,
    list: SnapshotStateList<Stage>,
    inUse: Int,
    colorFor: MutableState<Int?>,
    problem: MutableState<String?>
) {
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Colour swatch; tapping it selects this row for colour picking
        Box(
            Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(Color(s.color))
                .clickable(onClick = remember(i) { { colorFor.value = i } })
        )
        Spacer(Modifier.width(8.dp))
        // Each edit replaces the element at i with a copy of s. Because s is a remember key, the
        // lambda copies the current stage rather than one from an earlier composition. The label
        // numbers rows from 1; for example, i=0 with inUse=2 shows "Status 1 (2 in use)".
        OutlinedTextField(
            value = s.name,
            onValueChange = remember(list, i, s) { { name: String -> list[i] = s.copy(name = name) } },
            modifier = Modifier.weight(1f),
            label = { Text(if (inUse > 0) "Status ${i + 1} ($inUse in use)" else "Status ${i + 1}") },
            singleLine = true
        )
        Column {
            // Moving up removes the row, then reinserts it one slot earlier; the button is
            // disabled at index 0, where i-1 would be -1.
            IconButton(
                onClick = remember(list, i) { { list.add(i - 1, list.removeAt(i)) } },
                modifier = Modifier.size(32.dp),
                enabled = i > 0
            ) { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null) }
            // After removeAt the list is one shorter, so i+1 is a valid index only when i <
            // size-1, which enabled enforces; for example, [A,B,C] with i=1 becomes [A,C,B].
            IconButton(
                onClick = remember(list, i) { { list.add(i + 1, list.removeAt(i)) } },
                modifier = Modifier.size(32.dp),
                enabled = i < list.size - 1
            ) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null) }
        }
        IconButton(
            onClick = remember(inUse, s, list, i) {
                {
                    // A status still assigned to tickets is not removed; report it instead
                    if (inUse > 0) {
                        problem.value = "\"${s.name}\" is used by $inUse tickets"
                    } else {
                        // Removing a row shifts every later row's index down by one.
                        list.removeAt(i)
                    }
                }
            }
        ) { Icon(Icons.Filled.Delete, contentDescription = null) }
    }
}
