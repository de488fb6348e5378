/*
 * Holds the business's contact, tax, banking and quote-terms details, each with a default used
 * when no value is given.
 */
package com.ixsaro.tickets.data

data class BusinessInfo(
    val name: String = "Example Repair Shop", val address: String = "", val phone: String = "",
    val email: String = "", val vatNo: String = "", val bankDetails: String = "",
    val terms: String = "Quote valid for 7 days. Parts are ordered once the quote is accepted.",
    val vatRate: Double = 15.0,
    val whatsapp: String = ""
)
