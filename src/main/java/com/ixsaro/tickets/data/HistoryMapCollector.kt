package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

// Converts each query snapshot into a list of [StageEvent]s (empty when null) and emits it downstream.
class HistoryMapCollector(
    private val downstream: FlowCollector<List<StageEvent>>,
) : FlowCollector<QuerySnapshot?> {
    override suspend fun emit(value: QuerySnapshot?) {
        // A null snapshot yields an empty list, so downstream receives a value for every upstream
        // emission.
        val events = value?.documents?.map { it.toStageEvent() } ?: emptyList() // One StageEvent per document
        downstream.emit(events) // Emit the realtime list downstream
    }
}
