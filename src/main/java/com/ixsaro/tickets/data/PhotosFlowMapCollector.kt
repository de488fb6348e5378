/*
 * Turns each upstream query snapshot into a list of photos, one per document, and passes it
 * downstream.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class PhotosFlowMapCollector<T>(
    private val downstream: FlowCollector<List<OrderPhoto>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value yields an empty list; a non-null value of another type throws
        // ClassCastException.
        val list: List<OrderPhoto> = (value as QuerySnapshot?)
            ?.documents?.map { ds -> ds.toPhoto() }
            ?: emptyList()
        downstream.emit(list)
    }
}
