/*
 * Turns each snapshot from the source flow into an AccountLink, emitting null for a null or
 * missing document.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountLinkFlow(private val source: Flow<DocumentSnapshot?>) : Flow<AccountLink?> {
    override suspend fun collect(collector: FlowCollector<AccountLink?>) = source.collect { snap ->
        val link = if (snap != null && snap.exists()) snap.toAccountLink() else null
        // Emits once per snapshot, in source order.
        collector.emit(link)
    }
}
