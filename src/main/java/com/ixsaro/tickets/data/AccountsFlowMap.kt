/*
 * Adapts a flow of nullable Firestore query snapshots into a flow of account lists, handing each
 * snapshot to AccountsFlowMapCollector for conversion.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountsFlowMap(
    private val source: Flow<QuerySnapshot?>,
) : Flow<List<Account>> {
    override suspend fun collect(collector: FlowCollector<List<Account>>) {
        source.collect(AccountsFlowMapCollector(collector))
    }
}
