/*
 * Turns each upstream query snapshot into a list of orders, one per document, and passes it
 * downstream.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class OrdersFlowMapCollector<T>(
    private val downstream: FlowCollector<List<Order>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value yields an empty list; a non-null value of another type throws
        // ClassCastException.
        val list: List<Order> = (value as QuerySnapshot?)
            ?.documents?.map { ds -> ds.toOrder() }
            ?: emptyList()
        downstream.emit(list)
    }
}
