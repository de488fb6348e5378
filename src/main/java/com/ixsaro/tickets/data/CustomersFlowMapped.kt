package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot

import kotlinx.coroutines.flow.Flow

/** Flow wrapper that emits a list of customers mapped from query snapshots. */
internal class CustomersFlowMapped(
    private val upstream: Flow<QuerySnapshot?>,
) : Flow<List<Customer>> {
    /**
     * Each collect call runs its own upstream collection through a new mapping collector.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Customer>>) {
        upstream.collect(CustomersFlowMapCollector(collector))
    }
}
