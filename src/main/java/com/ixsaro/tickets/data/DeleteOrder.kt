package com.ixsaro.tickets.data

import android.util.Log

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.QuerySnapshot

import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/** Fetches a subcollection for [ref] identified by [sub]. */
private suspend fun fetchSubcollection(
    ref: DocumentReference,
    sub: String,
): QuerySnapshot = ref.collection(sub).get().await()

/**
 * Delete an order and its subcollections (photos, history, queries, messages).
 *
 * @param orderId ID of the order to delete.
 */
suspend fun deleteOrder(orderId: String) {
    val ref = Repo.orders.document(orderId)
    try {
        val subcollections = listOf("photos", "history", "queries", "messages")
        for (sub in subcollections) {
            // Each subcollection gets up to 8 seconds. On timeout the result is null and that
            // subcollection's documents are left in place.
            val snapshot = withTimeoutOrNull(8_000) { fetchSubcollection(ref, sub) }
            // Child deletes are started but not awaited.
            snapshot?.documents?.forEach { it.reference.delete() }
        }
    } catch (e: Exception) {
        // Failures are logged and not rethrown, so the top-level deletes below still run.
        Log.w("Repo", "delete subcollections", e)
    }
    with(Repo) {
        Repo.pricing.document(orderId).delete().report("Delete quote")
        Repo.quotes.document(orderId).delete().report("Delete quote")
        Repo.internal.document(orderId).delete().report("Delete notes")
        // Deleting the parent does not remove its subcollections, which is why they are cleared above
        // first.
        ref.delete().report("Delete ticket")
    }
}
