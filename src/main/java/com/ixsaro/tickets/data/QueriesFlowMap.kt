/*
 * Adapts an untyped upstream flow into a flow of message lists, one list per upstream value.
 */
package com.ixsaro.tickets.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps Flow<QuerySnapshot> -> Flow<List<QueryMsg>>. */
internal class QueriesFlowMap(
    private val upstream: Flow<Any?>
) : Flow<List<QueryMsg>> {
    override suspend fun collect(collector: FlowCollector<List<QueryMsg>>) {
        // Each collect call wraps the downstream in a new mapping collector.
        upstream.collect(QueriesFlowMapCollector<Any?>(collector))
    }
}
