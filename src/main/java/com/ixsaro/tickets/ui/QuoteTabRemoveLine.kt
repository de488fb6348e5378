/*
 * Deletes the draft at index i, and every later draft shifts down one index.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class QuoteTabRemoveLine(private val lines: SnapshotStateList<LineDraft>, private val i: Int) :
    () -> Unit {
    override fun invoke() {
        lines.removeAt(i)
    }
}
