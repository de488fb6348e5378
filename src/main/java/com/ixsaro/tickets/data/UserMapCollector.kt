/*
 * Maps each user document snapshot to a profile, emitting null when the snapshot is null or the
 * document does not exist.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class UserMapCollector(

    private val collector: FlowCollector<UserProfile?>

) : FlowCollector<DocumentSnapshot?> {

    override suspend fun emit(value: DocumentSnapshot?) {

        val user = value?.takeIf { it.exists() }?.toUser()

        collector.emit(user)

    }

}
