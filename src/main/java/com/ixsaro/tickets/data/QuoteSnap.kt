package com.ixsaro.tickets.data

/** The quote as sent to the customer, kept apart from later pricing edits. */
data class QuoteSnap(
    val lines: List<QuoteLine> = emptyList(),
    val subtotal: Double = 0.0,
    val discount: Double = 0.0,
    val vat: Double = 0.0,
    val vatRate: Double = 0.0,
    val total: Double = 0.0,
    val sentAt: Long = 0,
    val sentBy: String = "",
)
