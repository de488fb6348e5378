/*
 * Key function that maps each time entry to its id, typed as Any?.
 */
package com.ixsaro.tickets.ui

import com.ixsaro.tickets.data.TimeEntry

private data object TimeEntryId : (TimeEntry) -> Any? {
    override fun invoke(it: TimeEntry): Any? = it.id
}
