/*
 * Adapts an untyped upstream flow into a flow of photo lists, one list per upstream value.
 */
package com.ixsaro.tickets.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps Flow<QuerySnapshot> -> Flow<List<OrderPhoto>>. */
internal class PhotosFlowMap(
    private val upstream: Flow<Any?>
) : Flow<List<OrderPhoto>> {
    override suspend fun collect(collector: FlowCollector<List<OrderPhoto>>) {
        // Each collect call wraps the downstream in a new mapping collector.
        upstream.collect(PhotosFlowMapCollector<Any?>(collector))
    }
}
