/*
 * Carries subtotal, discount, VAT and total as Doubles, with no rounding done here.
 */
package com.ixsaro.tickets.data

data class Totals(val subtotal: Double, val discount: Double, val vat: Double, val total: Double)
