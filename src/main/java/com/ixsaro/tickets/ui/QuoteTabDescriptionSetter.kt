/*
 * Replaces the draft at index i with a copy carrying the new description, so the observed list
 * sees a change.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class QuoteTabDescriptionSetter(private val lines: SnapshotStateList<LineDraft>, private val i: Int) :
    (String) -> Unit {
    override fun invoke(v: String) {
        lines[i] = lines[i].copy(description = v)
    }
}
