/*
 * Casts each upstream value to a document snapshot and emits whatever quoteFrom builds, possibly
 * null.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class QuoteFlowMapCollector<T>(
    private val downstream: FlowCollector<QuoteSnap?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value reaches quoteFrom as null; any other non-snapshot type throws
        // ClassCastException.
        val doc = value as DocumentSnapshot?
        downstream.emit(quoteFrom(doc))
    }
}
