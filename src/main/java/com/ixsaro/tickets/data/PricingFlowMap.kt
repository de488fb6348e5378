/*
 * Adapts an untyped upstream flow into a flow of pricing values, one per upstream value.
 */
package com.ixsaro.tickets.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps Flow<DocumentSnapshot> -> Flow<Pricing>. */
internal class PricingFlowMap(
    private val upstream: Flow<Any?>
) : Flow<Pricing> {
    override suspend fun collect(collector: FlowCollector<Pricing>) {
        // Each collect call wraps the downstream in a new mapping collector.
        upstream.collect(PricingFlowMapCollector<Any?>(collector))
    }
}
