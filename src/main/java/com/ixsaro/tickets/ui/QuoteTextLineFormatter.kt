/*
 * Renders a quote line as a bullet with the formatted quantity, the description, and money of qty
 * times unit.
 */
package com.ixsaro.tickets.ui

import com.ixsaro.tickets.data.QuoteLine

internal object QuoteTextLineFormatter : (QuoteLine) -> CharSequence {
    override fun invoke(line: QuoteLine): CharSequence {
        return "\u2022 ${fmtQty(line.qty)} x ${line.description} \u2013 ${money(line.qty * line.unit)}"
    }
}
