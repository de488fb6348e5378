/*
 * Adapts a flow of nullable Firestore document snapshots into a flow of nullable accounts, handing
 * each snapshot to AccountFlowMapCollector for conversion.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountFlowMap(
    private val source: Flow<DocumentSnapshot?>,
) : Flow<Account?> {
    override suspend fun collect(collector: FlowCollector<Account?>) {
        source.collect(AccountFlowMapCollector(collector))
    }
}
