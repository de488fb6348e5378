/*
 * Maps each query snapshot's documents through toOrder and emits the resulting list downstream.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class OrdersMapCollector2(
    private val downstream: FlowCollector<List<Order>>
) : FlowCollector<QuerySnapshot?> {
    override suspend fun emit(value: QuerySnapshot?) {
        // A null snapshot still emits, as an empty list, rather than being skipped.
        downstream.emit(value?.documents?.map { it.toOrder() }.orEmpty())
    }
}
