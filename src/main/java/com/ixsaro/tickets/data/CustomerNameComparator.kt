package com.ixsaro.tickets.data

import java.util.Comparator

/** Comparator that orders customers by case-insensitive name. */
internal class CustomerNameComparator : Comparator<Customer> {
    /**
     * lowercase() ignores the device locale, so the order is the same everywhere.
     */
    override fun compare(a: Customer, b: Customer): Int {
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
