/*
 * Turns each query snapshot into a list of user profiles sorted by name and forwards it
 * downstream.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class UsersMapCollector(

    private val collector: FlowCollector<List<UserProfile>>

) : FlowCollector<QuerySnapshot?> {

    override suspend fun emit(value: QuerySnapshot?) {

        // A null snapshot still emits, as an empty list.
        val list = value?.documents

            ?.map { doc -> doc.toUser() }

            ?.sortedWith(UserNameComparator())

            ?: emptyList()

        collector.emit(list)

    }

}
