package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot

/** Collector wrapper that emits a mapped customers list from each snapshot. */
internal class CustomersFlowMapCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<Customer>>,
) : kotlinx.coroutines.flow.FlowCollector<QuerySnapshot?> {
    /**
     * A null snapshot emits an empty list. The stable sort keeps snapshot order for names that
     * compare equal.
     */
    override suspend fun emit(value: QuerySnapshot?) {
        val list = value?.documents
            ?.map { it.toCustomer() }
            ?.sortedWith(CustomerNameComparator())
            ?: emptyList()
        collector.emit(list)
    }
}
