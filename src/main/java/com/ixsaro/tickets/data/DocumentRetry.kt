package com.ixsaro.tickets.data

import android.util.Log
import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.delay

// Logs the failure, waits with a linear backoff capped at 20 s, then always retries.
suspend fun retryDocumentListen(
    reference: DocumentReference,
    cause: Throwable,
    attempt: Long,
): Boolean {
    Log.w("Repo", "listen ${reference.path} failed, retrying", cause)
    // Attempt 0 waits 2 s and attempt 3 waits 8 s; from attempt 9 on, it always waits 20 s.
    delay(((1 + attempt) * 2000L).coerceAtMost(20000L))
    return true
}
