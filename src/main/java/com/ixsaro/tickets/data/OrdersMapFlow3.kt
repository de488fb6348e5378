/*
 * Exposes a flow of nullable query snapshots as a flow of order lists through OrdersMapCollector3.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OrdersMapFlow3(
    private val source: Flow<QuerySnapshot?>
) : Flow<List<Order>> {
    override suspend fun collect(collector: FlowCollector<List<Order>>) {
        // Each collect call wraps the caller's collector anew and collects the source again, so
        // nothing is cached between calls.
        source.collect(OrdersMapCollector3(collector))
    }
}
