/*
 * Wraps any flow so collecting it yields stage lists, with each collection parsed through a fresh
 * StagesMapCollector.
 */
package com.ixsaro.tickets.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StagesMapFlow<T>(private val flow: Flow<T>) : Flow<List<Stage>> {

    override suspend fun collect(collector: FlowCollector<List<Stage>>) {

        flow.collect(StagesMapCollector(collector))

    }

}
