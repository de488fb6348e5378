package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

// Converts each query snapshot into a map of document id to [Internal] (empty when null) and emits it downstream.
class InternalMapCollector(
    private val downstream: FlowCollector<Map<String, Internal>>,
) : FlowCollector<QuerySnapshot?> {
    override suspend fun emit(value: QuerySnapshot?) {
        // associate keeps the last value for a repeated key, so duplicate ids collapse to one
        // entry.
        val internals = value?.documents?.associate { it.id to it.toInternal() } ?: emptyMap() // Map doc.id → Internal
        downstream.emit(internals) // Emit the realtime map downstream
    }
}
