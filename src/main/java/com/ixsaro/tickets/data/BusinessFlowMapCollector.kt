/*
 * Maps every document snapshot to business info with businessFrom and forwards it downstream, one
 * emission per snapshot.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.coroutines.flow.FlowCollector

class BusinessFlowMapCollector(
    private val collector: FlowCollector<BusinessInfo>,
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        collector.emit(businessFrom(value))
    }
}
