/*
 * Converts each incoming document snapshot into an account and forwards it downstream, with
 * exactly one emission per snapshot.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.coroutines.flow.FlowCollector

class AccountFlowMapCollector(
    private val collector: FlowCollector<Account?>,
) : FlowCollector<DocumentSnapshot?> {
    override suspend fun emit(value: DocumentSnapshot?) {
        collector.emit(
            if (value != null && value.exists()) {
                value.toAccount()
            } else {
                null
            },
        )
    }
}
