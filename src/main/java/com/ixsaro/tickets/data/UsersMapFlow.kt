/*
 * Adapts a flow of nullable query snapshots into a flow of user lists sorted by case-insensitive
 * name.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UsersMapFlow(private val flow: Flow<QuerySnapshot?>) : Flow<List<UserProfile>> {

    override suspend fun collect(collector: FlowCollector<List<UserProfile>>) {

        flow.collect(UsersMapCollector(collector))

    }

}
