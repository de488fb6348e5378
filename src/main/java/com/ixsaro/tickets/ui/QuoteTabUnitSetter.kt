/*
 * Writes the unit text, unparsed, by replacing the draft at index i with a copy.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class QuoteTabUnitSetter(private val lines: SnapshotStateList<LineDraft>, private val i: Int) :
    (String) -> Unit {
    override fun invoke(v: String) {
        lines[i] = lines[i].copy(unit = v)
    }
}
