/*
 * Adapts a flow of non-null document snapshots into a flow of behind alerts, converting each
 * snapshot through BehindFlowMapCollector.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BehindFlowMap(
    private val source: Flow<DocumentSnapshot>,
) : Flow<BehindAlert> {
    override suspend fun collect(collector: FlowCollector<BehindAlert>) {
        source.collect(BehindFlowMapCollector(collector))
    }
}
