/*
 * Converts each query snapshot into a list of time entries, one per document, and passes that list
 * downstream.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class TimeMapCollector(

    private val collector: FlowCollector<List<TimeEntry>>

) : FlowCollector<QuerySnapshot?> {

    override suspend fun emit(value: QuerySnapshot?) {

        // A null snapshot yields an empty list; missing numeric fields default to 0 and missing
        // text fields to an empty string.
        val list = value?.documents?.map { doc ->

            TimeEntry(doc.id,

                doc.getLong("minutes") ?: 0L,

                doc.getString("note").orEmpty(),

                doc.getString("byName").orEmpty(),

                doc.getString("byUid").orEmpty(),

                doc.getLong("at") ?: 0L)

        } ?: emptyList()

        collector.emit(list)

    }

}
