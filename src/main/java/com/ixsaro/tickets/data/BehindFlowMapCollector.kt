/*
 * Maps every document snapshot to a behind alert with behindFrom and forwards it, one emission per
 * snapshot.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.coroutines.flow.FlowCollector

class BehindFlowMapCollector(
    private val collector: FlowCollector<BehindAlert>,
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        collector.emit(behindFrom(value))
    }
}
