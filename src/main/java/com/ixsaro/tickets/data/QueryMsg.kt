package com.ixsaro.tickets.data

/** A note in the ticket's internal staff thread. */
data class QueryMsg(val id: String = "", val byName: String = "", val byUid: String = "", val text: String = "", val at: Long = 0)
