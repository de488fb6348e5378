/*
 * Exposes a flow of document snapshots as a flow of optional user profiles, converting through
 * UserMapCollector whenever it is collected.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserMapFlow(private val flow: Flow<DocumentSnapshot?>) : Flow<UserProfile?> {

    override suspend fun collect(collector: FlowCollector<UserProfile?>) {

        flow.collect(UserMapCollector(collector))

    }

}
