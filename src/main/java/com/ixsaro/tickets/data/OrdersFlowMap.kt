/*
 * Adapts an untyped upstream flow into a flow of order lists, one list per upstream value.
 */
package com.ixsaro.tickets.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps Flow<QuerySnapshot> -> Flow<List<Order>>. */
internal class OrdersFlowMap(
    private val upstream: Flow<Any?>
) : Flow<List<Order>> {
    override suspend fun collect(collector: FlowCollector<List<Order>>) {
        // Each collect call wraps the downstream in a new mapping collector.
        upstream.collect(OrdersFlowMapCollector<Any?>(collector))
    }
}
