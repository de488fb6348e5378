package com.ixsaro.tickets.data

import android.util.Log
import kotlinx.coroutines.delay

// Logs the failure, waits with a linear backoff capped at 20 s, then always retries.
suspend fun retryQueryListen(
    cause: Throwable,
    attempt: Long,
): Boolean {
    Log.w("Repo", "listen query failed, retrying", cause)
    // Same backoff: 2 s after attempt 0, reaching the 20 s cap at attempt 9.
    delay(((1 + attempt) * 2000L).coerceAtMost(20000L))
    return true
}
