package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.tasks.await

/** Atomic next value from a counter doc; returns 1 when no "next" field is set yet. */
internal suspend fun nextCounterValue(counter: DocumentReference): Long =
    Repo.db.runTransaction { tr ->
        val cur = tr.get(counter).getLong("next") ?: 1L
        // Overwrites the whole counter doc; e.g. stored next=5 returns 5 and stores 6.
        tr.set(counter, mapOf("next" to cur + 1))
        cur
    }.await()
