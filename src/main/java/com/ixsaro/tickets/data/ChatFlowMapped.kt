package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot

import kotlinx.coroutines.flow.Flow

/** Flow wrapper that emits chat messages mapped from query snapshots. */
internal class ChatFlowMapped(
    private val upstream: Flow<QuerySnapshot?>,
) : Flow<List<ChatMsg>> {
    /**
     * Each collect call runs its own upstream collection, and nothing is shared between
     * collectors.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<ChatMsg>>) {
        upstream.collect(ChatFlowMapCollector(collector))
    }
}
