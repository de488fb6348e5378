package com.ixsaro.tickets.ui

import com.ixsaro.tickets.data.QuoteLine

internal object QuoteTextLineFormatter : (QuoteLine) -> CharSequence {
    override fun invoke(it: QuoteLine): CharSequence {
        // For example, qty 2 and unit 5 give "• 2 x Cable – " plus money(10).
        return "\u2022 ${fmtQty(it.qty)} x ${it.description} \u2013 ${money(it.qty * it.unit)}"
    }
}
