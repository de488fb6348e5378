package com.ixsaro.tickets.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixsaro.tickets.data.Stage

/**
 * Keeps the final stage last: with three stages the new one goes to index 2.
 */
internal class AddStatusAction(private val list: SnapshotStateList<Stage>) : () -> Unit {
  override fun invoke() {
    // Insert before the last entry (or at 0 when the list is empty)
    list.add(list.size.coerceAtLeast(1) - 1, Stage(name = "New status"))
  }
}
