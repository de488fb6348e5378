package com.ixsaro.tickets.data

import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

// Body of a callbackFlow that forwards every non-null snapshot of [query].
suspend fun ProducerScope<QuerySnapshot>.listenQuery(
    query: Query,
) {
    // A null snapshot without an error is skipped, so this flow's element type can stay non-null.
    val reg = query.addSnapshotListener { snap, err -> // Snapshot listener on the collection
        if (err != null) close(err) else if (snap != null) trySend(snap) // Error → close the flow; otherwise trySend
    }
    awaitClose { reg.remove() } // Flow finished → remove the registration (no leak)
}
