package com.ixsaro.tickets.data

/** A store as a link carries it: its id and display label. */
data class StoreBrief(val id: String = "", val label: String = "")
