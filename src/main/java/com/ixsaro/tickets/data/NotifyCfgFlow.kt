/*
 * Emits one NotifyCfg per source snapshot via notifyFrom; the snapshot type is non-null and
 * document existence is not checked.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotifyCfgFlow(private val source: Flow<DocumentSnapshot>) : Flow<NotifyCfg> {
    override suspend fun collect(collector: FlowCollector<NotifyCfg>) = source.collect { doc ->
        collector.emit(notifyFrom(doc))
    }
}
