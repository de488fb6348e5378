/*
 * Maps each Firestore query snapshot to a list of chat messages and passes that list on to the
 * wrapped collector.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot

/** Collector wrapper that emits chat messages mapped from each snapshot. */
internal class ChatFlowMapCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<ChatMsg>>,
) : kotlinx.coroutines.flow.FlowCollector<QuerySnapshot?> {
    override suspend fun emit(value: QuerySnapshot?) {
        // A null snapshot emits an empty list, missing string fields become empty and a missing at
        // becomes 0.
        collector.emit(value?.documents?.map {
            ChatMsg(
                id = it.id,
                from = it.getString("from").orEmpty(),
                byName = it.getString("byName").orEmpty(),
                text = it.getString("text").orEmpty(),
                at = it.getLong("at") ?: 0L,
            )
        } ?: emptyList())
    }
}
