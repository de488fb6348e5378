package com.ixsaro.tickets.data

/** One quote line; its amount is qty × unit. */
data class QuoteLine(val id: String, val description: String, val qty: Double, val unit: Double)
