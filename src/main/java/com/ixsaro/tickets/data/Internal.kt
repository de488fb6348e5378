package com.ixsaro.tickets.data

/**
 * Staff-only side of a ticket: notes, the latest internal note, the time total and the live timer.
 * A timerStart of 0 means no timer runs.
 */
data class Internal(
    val notes: String = "",
    val lastQueryAt: Long = 0,
    val lastQueryUid: String = "",
    val lastQueryBy: String = "",
    val lastQueryText: String = "",
    val timeMinutes: Long = 0,
    val timerStart: Long = 0,
    val timerUid: String = "",
    val timerBy: String = "",
)
