/*
 * Turns each upstream value into a list of stages and forwards it to the wrapped collector.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class StagesMapCollector<T>(

    private val collector: FlowCollector<List<Stage>>

) : FlowCollector<T> {

    override suspend fun emit(value: T) {

        // Upstream values must be DocumentSnapshots; anything else fails the cast.
        val stages = stagesFrom(value as DocumentSnapshot)

        collector.emit(stages)

    }

}
