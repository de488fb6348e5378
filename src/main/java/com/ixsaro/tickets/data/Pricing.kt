package com.ixsaro.tickets.data

/** The editable quote of a ticket; the discount is a positive amount. */
data class Pricing(val lines: List<QuoteLine> = emptyList(), val discount: Double = 0.0)
