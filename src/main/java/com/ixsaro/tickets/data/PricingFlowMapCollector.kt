/*
 * Casts each upstream value to a document snapshot and emits whatever pricingFrom builds from it.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class PricingFlowMapCollector<T>(
    private val downstream: FlowCollector<Pricing>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value is passed on to pricingFrom as null; any other non-snapshot type throws
        // ClassCastException.
        val doc = value as DocumentSnapshot?
        downstream.emit(pricingFrom(doc))
    }
}
