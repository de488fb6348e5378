/*
 * Stores the typed quantity text, unparsed, by swapping in a copy of the draft at index i.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class QuoteTabQuantitySetter(private val lines: SnapshotStateList<LineDraft>, private val i: Int) :
    (String) -> Unit {
    override fun invoke(v: String) {
        lines[i] = lines[i].copy(qty = v)
    }
}
