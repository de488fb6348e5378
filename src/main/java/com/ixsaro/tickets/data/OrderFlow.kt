/*
 * Turns each snapshot from the source flow into an Order, emitting null when the snapshot is null
 * or its document does not exist.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OrderFlow(private val source: Flow<DocumentSnapshot?>) : Flow<Order?> {
    override suspend fun collect(collector: FlowCollector<Order?>) = source.collect { snap ->
        val order = if (snap != null && snap.exists()) snap.toOrder() else null
        collector.emit(order)
    }
}
