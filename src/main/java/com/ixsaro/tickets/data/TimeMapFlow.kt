/*
 * Maps a flow of nullable query snapshots to time-entry lists; each collect call wraps the
 * downstream collector in a new TimeMapCollector.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TimeMapFlow(private val flow: Flow<QuerySnapshot?>) : Flow<List<TimeEntry>> {

    override suspend fun collect(collector: FlowCollector<List<TimeEntry>>) {

        flow.collect(TimeMapCollector(collector))

    }

}
