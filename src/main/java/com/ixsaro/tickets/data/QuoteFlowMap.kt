/*
 * Adapts an untyped upstream flow into a flow of nullable quote snapshots, one per upstream value.
 */
package com.ixsaro.tickets.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps Flow<DocumentSnapshot> -> Flow<QuoteSnap>. */
internal class QuoteFlowMap(
    private val upstream: Flow<Any?>
) : Flow<QuoteSnap?> {
    override suspend fun collect(collector: FlowCollector<QuoteSnap?>) {
        // Each collect call wraps the downstream in a new mapping collector.
        upstream.collect(QuoteFlowMapCollector<Any?>(collector))
    }
}
