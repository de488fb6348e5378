/*
 * Shows a text button that inserts a new stage just before the list's last entry.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixsaro.tickets.data.Stage

@Composable
internal fun LazyItemScope.AddStatusButtonItem(list: SnapshotStateList<Stage>) {
  // remember(list) reuses one action per list instance across recompositions.
  TextButton(onClick = remember(list) { AddStatusAction(list) }) {
    Text("Add status")
  }
}
