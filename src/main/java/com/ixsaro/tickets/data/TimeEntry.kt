/*
 * Logs a number of minutes with a note, the author's name and uid, and a timestamp.
 */
package com.ixsaro.tickets.data

data class TimeEntry(val id: String, val minutes: Long, val note: String, val byName: String, val byUid: String, val at: Long)
