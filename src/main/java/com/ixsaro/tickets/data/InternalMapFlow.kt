/*
 * Maps each source snapshot to a map from document id to Internal; null gives an empty map.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InternalMapFlow(
    private val source: Flow<QuerySnapshot?>,
) : Flow<Map<String, Internal>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Internal>>) {
        // Each collect re-collects source.
        source.collect(InternalMapCollector(collector))
    }
}
