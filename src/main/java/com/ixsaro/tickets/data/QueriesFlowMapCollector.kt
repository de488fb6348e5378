/*
 * Builds a message from each document of every upstream query snapshot and emits the list.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class QueriesFlowMapCollector<T>(
    private val downstream: FlowCollector<List<QueryMsg>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A missing or null field falls back to a default, so a document with only "text" yields
        // empty names and uids and at 0; a null snapshot yields an empty list.
        val list: List<QueryMsg> = (value as QuerySnapshot?)
            ?.documents?.map { d ->
                QueryMsg(
                    id    = d.id,
                    byName= d.getString("byName")  ?: "",
                    byUid = d.getString("byUid")   ?: "",
                    text  = d.getString("text")    ?: "",
                    at    = d.getLong("at")        ?: 0L
                )
            } ?: emptyList()
        downstream.emit(list)
    }
}
