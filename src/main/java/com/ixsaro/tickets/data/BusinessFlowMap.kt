/*
 * Adapts a flow of non-null document snapshots into a flow of business info, converting each
 * snapshot through BusinessFlowMapCollector.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BusinessFlowMap(
    private val source: Flow<DocumentSnapshot>,
) : Flow<BusinessInfo> {
    override suspend fun collect(collector: FlowCollector<BusinessInfo>) {
        source.collect(BusinessFlowMapCollector(collector))
    }
}
