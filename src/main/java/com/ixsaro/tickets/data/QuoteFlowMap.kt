package com.ixsaro.tickets.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Mapea Flow<DocumentSnapshot> -> Flow<QuoteSnap>. */
internal class QuoteFlowMap(
    private val upstream: Flow<Any?>
) : Flow<QuoteSnap?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<QuoteSnap?>) {
        // Upstream values are cast only on emission, inside QuoteFlowMapCollector.
        upstream.collect(QuoteFlowMapCollector<Any?>(collector))
    }
}
