package com.ixsaro.tickets.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

/** Combines an array of order flows into one flattened list. */
class OrdersFlow(private val flowArray: Array<Flow<List<Order>>>) : Flow<List<Order>> {
    /**
     * Emits nothing until every flow has emitted once; lists join in array order, e.g. [a,b]+[c] →
     * [a,b,c].
     */
    override suspend fun collect(collector: FlowCollector<List<Order>>) =
        combine(flowArray.asList()) { it.toList().flatten() }.collect(collector)
}
