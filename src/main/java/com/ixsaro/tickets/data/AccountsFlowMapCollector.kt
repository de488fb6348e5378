/*
 * Turns each query snapshot into a list of accounts and emits that list downstream.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

import kotlinx.coroutines.flow.FlowCollector

class AccountsFlowMapCollector(
    private val collector: FlowCollector<List<Account>>,
) : FlowCollector<QuerySnapshot?> {
    override suspend fun emit(value: QuerySnapshot?) {
        // Names are lowercased before comparing, so "bob" sorts before "Carol"; a null snapshot
        // emits an empty list, never null.
        collector.emit(value?.documents?.map(DocumentSnapshot::toAccount)?.sortedBy { it.name.lowercase() }.orEmpty())
    }
}
