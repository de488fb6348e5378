/*
 * Maps each source snapshot to a StageEvent list; a null snapshot becomes an empty list.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HistoryMapFlow(
    private val source: Flow<QuerySnapshot?>,
) : Flow<List<StageEvent>> {
    override suspend fun collect(collector: FlowCollector<List<StageEvent>>) {
        // Each collect re-collects source.
        source.collect(HistoryMapCollector(collector))
    }
}
