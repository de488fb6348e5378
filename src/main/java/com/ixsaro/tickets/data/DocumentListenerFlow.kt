package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

// Body of a callbackFlow that forwards every snapshot of [reference].
suspend fun ProducerScope<DocumentSnapshot?>.listenDocument(
    reference: DocumentReference,
) {
    val reg = reference.addSnapshotListener { snap, err -> // Snapshot listener; returns a registration; error param present
        if (err != null) close(err) else trySend(snap) // Error → close the flow; otherwise trySend snapshot (null when deleted)
    }
    // Suspends until the collector cancels or close() runs; callbackFlow fails if the block
    // returns without calling awaitClose.
    awaitClose { reg.remove() } // Flow finished → remove the registration (no leak)
}
